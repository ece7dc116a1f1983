/*
 * Serves as the server-side Java API for resources grouped in storage areas. It creates, fetches,
 * updates, deletes and lists them, and manages changes that stage edits under a change id until
 * they are committed or discarded. Public calls take SDK resource wrappers and map them to
 * internal repository items through the resource service. Most writes run inside
 * runWriteTransaction, which brackets the write with a change notification for indexing. Save,
 * delete and commit paths first call checkWritePermision, whose result selects import mode; the
 * wrapper's own flags then pick state-checked or state-ignoring paths and sync mode, and the
 * storage area's history setting decides between archiving an item and replacing it. When a VVC
 * URI mapping has been installed, successful writes also update the current workspace
 * configuration. activate must run first, since it resolves the services and creates the timing
 * counters that the public entry points update.
 */
package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.ChangeNotifier;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFUtil;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.internal.ApplicationStorageArea;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;
import com.ibm.team.jfs.resource.internal.query.BaseResourceQueryModel;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.ContextUtil;
import com.ibm.team.jfs.resource.service.internal.util.ItemResultWrapper;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;
import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.IllegalOperationException;
import com.ibm.team.jfs.sdk.common.IllegalResourceException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.JfsRuntimeException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.jfs.sdk.common.StorageAreaGoneException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;
import com.ibm.team.jfs.sdk.storage.IChangeCollector;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IResourceCollector;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.ResourceFilter;
import com.ibm.team.jfs.sdk.storage.internal.nls.Messages;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.migration.ItemWriteAccessController;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVVCURIMapping;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.sdk.IVVCConfigurationManagerService;
import com.ibm.team.vvc.sdk.model.IWorkspace;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class is the java facade to Jazz File Storage. It provides methods to create, find and modify resources.
 */

@SuppressWarnings("restriction")
public class StorageService extends AbstractService implements IStorageServiceInternal, IChangeService, StorageAreaDescription.Context {

  /**
   * Maximum number of attempts to fetch a resource.
   */
  private static final int BASIC_GET_RESOURCE_MAX_ATTEMPTS = 10;
  /**
   * Delay between 2 successive attempts to fetch a resource.
   */
  private static final long BASIC_GET_RESOURCE_WAIT_MILLIS = 10;
  /**
   * System property that setVVCURIMapping reads through Boolean.getBoolean; unless it is set to
   * "true", installing a mapping throws a RuntimeException.
   */
  public static final String VVC_URI_MAPPING_ENABLED_PROPERTY = "com.ibm.team.jfs.sdk.storage.IVVCURIMapping.enabled"; //$NON-NLS-1$
  /**
   * Shared filter that findStorageAreaOrResources uses when the caller passes null, so listing
   * falls back to the ResourceFilter defaults.
   */
  private static final ResourceFilter DEFAUT_FILTER = new ResourceFilter();
  /**
   * The configuration property which, if true, or if a migration is currently in progress, will
   * allow the caller to set a non-registered creator and will preserve the creation,
   * modification, revision and creator information passed by the caller.
   */
  private static final String IMPORT_MODE_ENABLED = "importModeEnabled"; //$NON-NLS-1$
  /**
   * Supplies change notifiers, the indexing context with per-area history settings, and the live
   * index agents; resolved in activate.
   */
  private IHttpIndexingService indexingService;
  /**
   * Consulted together with readOnlyModeService by checkWritePermision to refuse writes during a
   * migration or in read-only mode.
   */
  private IMigrationProgressService migrationProgressService;
  private IReadOnlyModeService readOnlyModeService;
  /**
   * Stays null unless setVVCURIMapping installs a mapping; every write path tests it before
   * touching VVC configurations, so null turns that bookkeeping off.
   */
  IVVCURIMapping vvcMapping;
  /**
   * Built on first use and then reused by the synchronized getAllResourcesForStorageAreaQuery.
   */
  private IItemQuery allResourcesForStorageAreaQuery = null;
  /**
   * Created on the first call of getReaderPool.
   */
  private PooledXmlReader xmlReaderPool;
  /**
   * Public repository URL captured once in activate; completeStorageURI prefixes relative URIs
   * with this cached value.
   */
  private String repositoryURL;
  /**
   * Holds temporary copies of content of unknown length in saveContent.
   */
  private ICachedContentService cachedContentService;
  /**
   * Runs the conflict and change queries used by commit, discard and the storage area move.
   */
  IServerQueryService serverQueryService;
  /**
   * Backend for nearly every read and write in this class; the SDK wrappers are translated to its
   * internal items.
   */
  IResourceServiceInternal resourceService;
  /**
   * The three VVC services are used only by setVVCURIMapping and updateConfiguration.
   */
  IInternalVVCConfigurationCacheService internalVVCConfigCacheService;
  IVVCConfigurationCacheService vvcConfigCacheService;
  IVVCConfigurationManagerService vvcConfigManagerService;

  /**
   * Each range counter below belongs to one public entry point and receives its elapsed time in
   * milliseconds.
   */
  private ICounterService counterService;
  private IRangeCounter bulkFetchCounter;
  private IRangeCounter bulkFetchInChangeCounter;
  private IRangeCounter bulkFetchWithContentCounter;
  private IRangeCounter bulkFetchWithContentInChangeCounter;
  private IRangeCounter bulkUpdateCounter;
  private IRangeCounter commitChangeCounter;
  private IRangeCounter deleteCounter;
  private IRangeCounter deleteHistoryCounter;
  private IRangeCounter discardChangeCounter;
  private IRangeCounter discardResourceChangeCounter;
  private IRangeCounter fetchCounter;
  private IRangeCounter fetchInChangeCounter;
  private IRangeCounter fetchLastRevisionCounter;
  private IRangeCounter fetchRevisionCounter;
  private IRangeCounter findChangedResourcesCounter;
  private IRangeCounter findResourcesCounter;
  private IRangeCounter findStorageAreasCounter;
  private IRangeCounter saveCounter;

  /**
   * Resolves every collaborating service and creates the timing counters. The public methods use
   * these fields without null checks, so they can only be called after activation.
   */
  @Override
  protected void activate() {
    super.activate();
    migrationProgressService = (IMigrationProgressService) getService(IMigrationProgressService.class);
    readOnlyModeService = (IReadOnlyModeService) getService(IReadOnlyModeService.class);
    resourceService = (IResourceServiceInternal) getService(IResourceServiceInternal.class);
    indexingService = (IHttpIndexingService) getService(IHttpIndexingService.class);
    cachedContentService = (ICachedContentService) getService(ICachedContentService.class);
    serverQueryService = (IServerQueryService) getService(IServerQueryService.class);
    internalVVCConfigCacheService = (IInternalVVCConfigurationCacheService) getService(
      IInternalVVCConfigurationCacheService.class);
    vvcConfigCacheService = (IVVCConfigurationCacheService) getService(IVVCConfigurationCacheService.class);
    vvcConfigManagerService = (IVVCConfigurationManagerService) getService(IVVCConfigurationManagerService.class);

    // The public URL is read only here for completeStorageURI, so a later change of that URL is
    // not seen there.
    repositoryURL = getPublicRepositoryURL();

    // Get Counter service and create all counters
    counterService = (ICounterService) getService(ICounterService.class);
    // All counters share one group and one unit label; the middle argument names the API method
    // whose time the counter records.
    bulkFetchCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.bulkFetch()", //$NON-NLS-1$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    bulkFetchInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.bulkFetchInChange()", //$NON-NLS-1$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    bulkFetchWithContentCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.bulkFetchWithContent()", //$NON-NLS-1$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    bulkFetchWithContentInChangeCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
        "IChangeService.bulkFetchWithContentInChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$
    bulkUpdateCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.bulkUpdate()", //$NON-NLS-1$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    commitChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.commitChange()", //$NON-NLS-1$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    deleteCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.delete()", //$NON-NLS-1$ //$NON-NLS-2$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    deleteHistoryCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.deleteHistory()", //$NON-NLS-1$ //$NON-NLS-2$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    discardChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.discardChange()", //$NON-NLS-1$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    discardResourceChangeCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
        "IChangeService.discardResourceChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$
    fetchCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.fetch()", //$NON-NLS-1$ //$NON-NLS-2$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    fetchInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.fetchInChange()", //$NON-NLS-1$ //$NON-NLS-2$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    fetchLastRevisionCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
        "IStorageService.fetchLastRevision()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$
    fetchRevisionCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.fetchRevision()", //$NON-NLS-1$ //$NON-NLS-2$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    findChangedResourcesCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
        "IChangeService.findChangedResources()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$
    findResourcesCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.findResources()", //$NON-NLS-1$ //$NON-NLS-2$
        "Elapsed time (in ms)"); //$NON-NLS-1$
    findStorageAreasCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
        "IStorageService.findStorageAreas()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$
    saveCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.save()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Deletes an item when history is not kept, or when history is being removed. It replaces the
   * item with an archived copy that has the same URI and context but empty content. The copy
   * starts as a fresh item of the right kind and is swapped in by saveWorkingCopyInNoHistoryMode,
   * which deletes the original and saves the copy. When the item has no content, nothing changes
   * and null is returned.
   */
  private IResourceHandle archiveResourceNoHistoryMode(final IResource toDelete, boolean batch, boolean deleteHistory)
      throws ConcurrentModificationException, IllegalResourceException, TeamRepositoryException, ForbiddenException {
    IResourceHandle result = null;

    try {
      final IContent oldContent = toDelete.getContent();
      if (oldContent != null) {
        IResource resource;
        // Storage areas need the ApplicationStorageArea subtype so the auth key can be carried
        // over, while plain resources keep their link to the enclosing storage area.
        boolean isStorageArea = toDelete.getItemType().equals(IApplicationStorageArea.ITEM_TYPE);
        String characterEncoding = oldContent.getCharacterEncoding();
        // The empty content keeps the original content type and character encoding (none for binary
        // content). Zero bytes are written with a length of 0.
        final IContent emptyContent = resourceService.saveContent(oldContent.getContentType(), characterEncoding,
            new ByteArrayInputStream(new byte[0]), 0, null);

        // clone the resource and make it archived
        if (!isStorageArea) {
          resource = resourceService.createResource();
          ((com.ibm.team.jfs.resource.internal.Resource) resource).setStorageArea(toDelete.getStorageArea());
        } else {
          resource = resourceService.createDefaultApplicationStorageArea();
          ((ApplicationStorageArea) resource).setAuthKey(((ApplicationStorageArea) toDelete).getAuthKey());
        }
        resource.setUri(toDelete.getUri());
        resource.setArchived(true);
        resource.setContentType(toDelete.getContentType());
        resource.setContent(emptyContent);
        setContext(resource, toDelete);
        // The copied-from URI marker records on the archived copy that its history was removed
        // together with the resource.
        if (deleteHistory) {
          ((com.ibm.team.jfs.resource.internal.Resource) resource).setCopiedFromUri("HISTORY DELETED"); //$NON-NLS-1$
        }
        result = saveWorkingCopyInNoHistoryMode(resource, toDelete, batch);
      }
    } catch (TeamRepositoryException e) {
      // If building or swapping the copy fails, the method falls back to an ordinary archive of
      // the original item and logs the failure instead of propagating it.
      result = resourceService.archiveResource(toDelete, batch);
      getLog().error(Messages.getClientString("StorageService.UnableToDeleteNoHistoryResource"), e); //$NON-NLS-1$
    } catch (IOException e2) {
      result = resourceService.archiveResource(toDelete, batch);
      getLog().error(Messages.getClientString("StorageService.UnableToDeleteNoHistoryResource"), e2); //$NON-NLS-1$
    }

    return result;
  }

  /**
   * Null arguments are treated as programming errors and raise an unchecked
   * IllegalArgumentException rather than a storage exception.
   */
  private void assertNotNull(com.ibm.team.jfs.sdk.storage.IResource resource) {
    if (resource == null) {
      throw new IllegalArgumentException(Messages.getServerString("StorageService.NullResourceParameter")); //$NON-NLS-1$
    }
  }

  /**
   * Will retry several times to fetch the resource.
   *
   * @throws TeamRepositoryException
   * @throws ResourceNotFoundException
   */
  IResource basicGetResource(String uri, String changeId) throws ResourceNotFoundException, TeamRepositoryException {
    // Re-resolves the handle by URI on every attempt, so a retry after ItemNotFoundException can
    // pick up a newer handle for the same URI. With the constants above, an unreadable item is
    // fetched 10 times with 9 pauses of 10 ms, about 90 ms in all, before
    // ResourceNotFoundException. A missing handle fails at once.
    IResourceHandle handle;
    int attemptCount = 0;
    while (true) {
      handle = ((IResourceServiceInternal) getService(IResourceServiceInternal.class)).basicGetResourceHandle(uri);
      if (handle == null) {
        throw new ResourceNotFoundException();
      }
      try {
        return ((IResourceServiceInternal) getService(IResourceServiceInternal.class)).basicFetchResource(handle, changeId);
      } catch (ItemNotFoundException e) {
        // Pre-increment: the first failure makes the count 1, so the throw happens on the tenth
        // failed fetch.
        if (++attemptCount == BASIC_GET_RESOURCE_MAX_ATTEMPTS) {
          throw new ResourceNotFoundException();
        }
        try {
          // An interrupt is swallowed, which clears the thread's interrupt status, and the retries
          // go on.
          Thread.sleep(BASIC_GET_RESOURCE_WAIT_MILLIS);
        } catch (InterruptedException e1) {
          // Ignore
        }
      }
    }
  }

  /**
   * Fetches many resources in one backend call. Element i of storageAreaNames pairs with element i
   * of resourceNames, so both lists must have the same length. Results are appended as SDK
   * wrappers in the order the backend hands them to the collector. A null change id reads
   * committed states. Elapsed time is recorded only when the fetch succeeds.
   */
  @Override
  public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetch(List<String> storageAreaNames, List<String> resourceNames)
      throws JfsException {
    if (storageAreaNames.size() != resourceNames.size()) {
      throw new IllegalArgumentException("Size of storageAreaNames != size of resourceNames"); //$NON-NLS-1$
    }

    long start = System.currentTimeMillis();
    final List<com.ibm.team.jfs.sdk.storage.IResource> result = new ArrayList<com.ibm.team.jfs.sdk.storage.IResource>();
    try {
      resourceService.bulkFetch(null, storageAreaNames, resourceNames, new IResourceService.IResourceCollector() {
        public void acceptResource(IResource resource) throws TeamRepositoryException {
          result.add(newResource(resource));
        }
      });
    } catch (TeamRepositoryException e) {
      // Backend failures surface as InternalServerErrorException, with the original exception kept
      // as cause.
      throw new InternalServerErrorException(e.getMessage(), e);
    }
    counterService.updateCounter(bulkFetchCounter, System.currentTimeMillis() - start);
    return result;
  }

  /**
   * Same as bulkFetch, except that each resource is read as staged in the given change and the
   * time goes to its own counter.
   */
  @Override
  public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchInChange(String changeId, List<String> storageAreaNames,
      List<String> resourceNames) throws JfsException {
    if (storageAreaNames.size() != resourceNames.size()) {
      throw new IllegalArgumentException("Size of storageAreaNames != size of resourceNames"); //$NON-NLS-1$
    }

    long start = System.currentTimeMillis();
    final List<com.ibm.team.jfs.sdk.storage.IResource> result = new ArrayList<com.ibm.team.jfs.sdk.storage.IResource>();
    try {
      resourceService.bulkFetch(changeId, storageAreaNames, resourceNames, new IResourceService.IResourceCollector() {
        public void acceptResource(IResource resource) throws TeamRepositoryException {
          result.add(newResource(resource));
        }
      });
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
    counterService.updateCounter(bulkFetchInChangeCounter, System.currentTimeMillis() - start);
    return result;
  }

  /**
   * Like bulkFetch, but it also copies each resource's content into cached content while the
   * collector runs. Each returned wrapper's content is then replaced by a stream over that copy.
   */
  @Override
  public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchWithContent(List<String> storageAreaNames, List<String> resourceNames)
      throws JfsException {
    if (storageAreaNames.size() != resourceNames.size()) {
      throw new IllegalArgumentException("Size of storageAreaNames != size of resourceNames"); //$NON-NLS-1$
    }

    long start = System.currentTimeMillis();
    final List<com.ibm.team.jfs.sdk.storage.IResource> result = new ArrayList<com.ibm.team.jfs.sdk.storage.IResource>();
    try {
      resourceService.bulkFetch(null, storageAreaNames, resourceNames, new IResourceService.IResourceCollector() {
        public void acceptResource(IResource resource) throws TeamRepositoryException {
          try {
            com.ibm.team.jfs.sdk.storage.IResource iResource = newResource(resource);
            // The cached content is sized from the wrapper's declared content length.
            CachedContent inputCachedContent = getCachedContentService().createCachedContent(iResource.getContentLength());

            InputStream inputStream = iResource.getContent();
            OutputStream outputStream = inputCachedContent.getOutputStream();

            StreamUtil.copyAllBytes(inputStream, outputStream);
            if (inputStream != null) {
              inputStream.close();
            }
            if (outputStream != null) {
              outputStream.close();
            }
            // Only this package's Resource type accepts the replacement stream through
            // setContentInternal.
            if (iResource instanceof Resource) {
              ((Resource) iResource).setContentInternal(inputCachedContent.getInputStream());
            }
            inputCachedContent.expired();

            result.add(iResource);
          } catch (IOException e) {
            // Checked exceptions are wrapped so they can leave the collector callback, whose
            // signature allows only TeamRepositoryException; the outer catch then turns them into
            // InternalServerErrorException.
            throw new TeamRepositoryException(e);
          } catch (JfsException e) {
            throw new TeamRepositoryException(e);
          }
        }
      });
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
    counterService.updateCounter(bulkFetchWithContentCounter, System.currentTimeMillis() - start);
    return result;
  }

  /**
   * The change-scoped twin of bulkFetchWithContent; only the change id passed to the backend and
   * the counter differ.
   */
  @Override
  public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchWithContentInChange(String changeId, List<String> storageAreaNames,
      List<String> resourceNames) throws JfsException {
    if (storageAreaNames.size() != resourceNames.size()) {
      throw new IllegalArgumentException("Size of storageAreaNames != size of resourceNames"); //$NON-NLS-1$
    }

    long start = System.currentTimeMillis();
    final List<com.ibm.team.jfs.sdk.storage.IResource> result = new ArrayList<com.ibm.team.jfs.sdk.storage.IResource>();
    try {
      resourceService.bulkFetch(changeId, storageAreaNames, resourceNames, new IResourceService.IResourceCollector() {
        public void acceptResource(IResource resource) throws TeamRepositoryException {
          try {
            com.ibm.team.jfs.sdk.storage.IResource iResource = newResource(resource);
            CachedContent inputCachedContent = getCachedContentService().createCachedContent(iResource.getContentLength());

            InputStream inputStream = iResource.getContent();
            OutputStream outputStream = inputCachedContent.getOutputStream();

            StreamUtil.copyAllBytes(inputStream, outputStream);
            if (inputStream != null) {
              inputStream.close();
            }
            if (outputStream != null) {
              outputStream.close();
            }
            if (iResource instanceof Resource) {
              ((Resource) iResource).setContentInternal(inputCachedContent.getInputStream());
            }
            inputCachedContent.expired();

            result.add(iResource);
          } catch (IOException e) {
            throw new TeamRepositoryException(e);
          } catch (JfsException e) {
            throw new TeamRepositoryException(e);
          }
        }
      });
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
    counterService.updateCounter(bulkFetchWithContentInChangeCounter, System.currentTimeMillis() - start);
    return result;
  }

  /**
   * Runs all saves and then all deletes in one transaction. Each resource goes through the normal
   * save or delete logic in batch mode, which leaves updating the SDK wrappers to the finally
   * block here. Either list may be null. The result is the modification time of the last resource
   * changed, with deletions counted after saves, or null when both lists are null or empty.
   */
  @Override
  public Date bulkUpdate(List<com.ibm.team.jfs.sdk.storage.IResource> resourcesToSave,
      List<com.ibm.team.jfs.sdk.storage.IResource> resourcesToDelete) throws JfsException {
    long start = System.currentTimeMillis();
    try {
      com.ibm.team.jfs.sdk.storage.IResource lastChangedResource = null;
      // Handles are stored at the same index as their input resource, so the finally block can
      // pair them back up by position.
      final List<IResourceHandle> savedResources =
          resourcesToSave != null ? new ArrayList<IResourceHandle>(resourcesToSave.size()) : null;
      final List<IResourceHandle> deletedResources =
          resourcesToDelete != null ? new ArrayList<IResourceHandle>(resourcesToDelete.size()) : null;

      // Cleared only after the transaction returns, so the wrappers are refreshed only when the
      // whole bulk write went through.
      boolean failed = true;
      try {
        String resourceNotificationId = null;
        // True only while a migration is in progress with import mode enabled. In that case no
        // notification id is built, so runWriteTransaction sends no change notification.
        final boolean importMode = checkWritePermision();
        if (!importMode) {
          // Example: 3 saves and 1 delete give "BULK UPDATE: 3 TO SAVE, 1 TO DELETE"; a null list
          // counts as 0.
          resourceNotificationId =
              new StringBuilder("BULK UPDATE: ").append(resourcesToSave == null ? 0 : resourcesToSave.size()).append(" TO SAVE, ") //$NON-NLS-1$ //$NON-NLS-2$
                  .append(resourcesToDelete == null ? 0 : resourcesToDelete.size()).append(" TO DELETE").toString(); //$NON-NLS-1$
        }

        // Run all saves and deletes in one single transaction.
        runWriteTransaction(new ResourceWriteTransaction() {
          public IResourceHandle runWithResult() throws JfsException, TeamRepositoryException {
            String configurationId;
            List<String> addedURLs;
            List<String> deletedURLs;
            // URL lists are collected only when a VVC mapping exists; configurationId may still be
            // null, and then no configuration is updated.
            if (vvcMapping != null) {
              configurationId = getCurrentConfiguration();
              addedURLs = resourcesToSave == null ? null : new ArrayList<String>();
              deletedURLs = resourcesToDelete == null ? null : new ArrayList<String>();
            } else {
              configurationId = null;
              addedURLs = null;
              deletedURLs = null;
            }

            if (resourcesToSave != null) {
              int size = resourcesToSave.size();
              for (int i = 0; i < size; ++i) {
                com.ibm.team.jfs.sdk.storage.IResource resource = resourcesToSave.get(i);
                // batch=true stops save from sending its own notification and from refreshing the
                // wrapper, because both are handled once for the whole bulk operation.
                IResourceHandle savedResource = save(resource, true);
                // add(i, ...) appends, since the list size equals i at this point.
                savedResources.add(i, savedResource);
                if (addedURLs != null) {
                  addedURLs.add(completeStorageURI(resource.getUri()));
                }
              }
            }

            if (resourcesToDelete != null) {
              int size = resourcesToDelete.size();
              for (int i = 0; i < size; ++i) {
                com.ibm.team.jfs.sdk.storage.IResource resource = resourcesToDelete.get(i);
                IResourceHandle deletedResource = delete(resource, true);
                deletedResources.add(i, deletedResource);
                if (deletedURLs != null) {
                  deletedURLs.add(completeStorageURI(resource.getUri()));
                }
              }
            }

            if (configurationId != null) {
              updateConfiguration(configurationId, addedURLs, deletedURLs);
            }
            // The handle handed back to runWriteTransaction for the notification is the last
            // deleted item if any deletes ran, otherwise the last saved one.
            return deletedResources != null && deletedResources.size() != 0 ? deletedResources.get(deletedResources.size() - 1)
                : (savedResources != null && savedResources.size() != 0 ? savedResources.get(savedResources.size() - 1) : null);
          }
        }, resourceNotificationId);
        failed = false;
      } finally {
        // Each wrapper is cast to this package's Resource, so callers must pass wrappers created
        // by this service.
        if (!failed) {
          if (resourcesToSave != null) {
            int size = resourcesToSave.size();
            for (int i = 0; i < size; ++i) {
              Resource rsc = (Resource) resourcesToSave.get(i);
              rsc.setItem(savedResources.get(i), false);
              lastChangedResource = rsc;
            }
          }

          if (resourcesToDelete != null) {
            int size = resourcesToDelete.size();
            for (int i = 0; i < size; ++i) {
              Resource rsc = (Resource) resourcesToDelete.get(i);
              rsc.setItem(deletedResources.get(i), false);
              lastChangedResource = rsc;
            }
          }
        }
      }
      // Because deletes are processed after saves, lastChangedResource is the last deleted wrapper
      // whenever deletes exist; its modified date is what the caller gets.
      return lastChangedResource != null ? lastChangedResource.getModified() : null;
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    } finally {
      counterService.updateCounter(bulkUpdateCounter, System.currentTimeMillis() - start);
    }
  }

  /**
   * Import mode lets the caller supply creator and timestamps, so they must be present and
   * consistent. Creator and created are required. A modifier, if given, must be the creator,
   * compared by UUID. A modified time, if given, must equal the creation time. Creation must lie
   * before the current time.
   */
  private void checkCreatePreconditionsInImportMode(com.ibm.team.jfs.sdk.storage.IResource resource) throws IllegalResourceException {
    // Check that creation timing is properly set.
    if (resource.getCreator() == null) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreator")); //$NON-NLS-1$
    }
    if (resource.getCreated() == null) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreatedTime")); //$NON-NLS-1$
    }

    // If specified, make sure that creation and modified are the same
    // person
    IContributorHandle modified = resource.getModifiedBy();
    if (modified != null && !resource.getCreator().getItemId().getUuidValue().equals(modified.getItemId().getUuidValue())) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.CreationAndModifiedMustBeTheSame")); //$NON-NLS-1$
    }

    // If specified, make sure that creation and modified times are the
    // same
    if (resource.getModified() != null) {
      if (!resource.getModified().equals(resource.getCreated())) {
        throw new IllegalResourceException(Messages.getClientString("StorageService.CreatorAndModifiedMustBeTheSame")); //$NON-NLS-1$
      }
    }

    // Advanced check: make sure that resource creation time is in the past
    Date date = resource.getCreated();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Calendar.after is strict, so a created time equal to the current millisecond is rejected as
    // well as any future time.
    boolean resourceCreatedInThePast = Calendar.getInstance().after(calendar);

    if (!resourceCreatedInThePast) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.CreatorTimeMustNotBeInTheFuture1")); //$NON-NLS-1$
    }
  }

  /**
   * Sync mode only requires a creator; a modifier, if given, must be the same contributor compared
   * by UUID. Times are not checked because setCreateResourcePropertiesInSynMode stamps server
   * time.
   */
  private void checkCreatePreconditionsInSyncMode(com.ibm.team.jfs.sdk.storage.IResource resource) throws IllegalResourceException {
    // Check that creation timing is properly set.
    if (resource.getCreator() == null) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreatorSyncMode")); //$NON-NLS-1$
    }
    // If specified, make sure that creation and modified are the same
    // person
    IContributorHandle modifiedBy = resource.getModifiedBy();
    if (modifiedBy != null) {
      if (!resource.getCreator().getItemId().getUuidValue().equals(modifiedBy.getItemId().getUuidValue())) {
        throw new IllegalResourceException(Messages.getClientString("StorageService.CreatorAndModifiedMustBeTheSame")); //$NON-NLS-1$
      }
    }
  }

  /**
   * Treats the importMode argument as already known; an archived item is accepted only when it is
   * true.
   */
  private void checkItemAvailability(IResource item, boolean importMode) throws ResourceNotFoundException, ResourceGoneException,
      TeamRepositoryException, StorageAreaNotFoundException, StorageAreaGoneException {
    checkItemAvailability(item, false, importMode);
  }

  /**
   * Rejects null and archived items, but an archived item passes in import mode. With
   * unknownImportMode=true the method asks importModeEnabled itself instead of trusting
   * importMode. Otherwise the storage area is checked first, so a deleted area reports
   * StorageAreaNotFound or StorageAreaGone. Failing that, the item's history setting decides:
   * ResourceGone when history is kept, ResourceNotFound when it is not.
   */
  private void checkItemAvailability(IResource item, boolean unknownImportMode, boolean importMode)
      throws ResourceNotFoundException, ResourceGoneException, TeamRepositoryException, StorageAreaNotFoundException,
      StorageAreaGoneException {
    if (item == null) {
      throw new ResourceNotFoundException();
    }
    if (item.isArchived()) {
      if (unknownImportMode) {
        if (importModeEnabled()) {
          return;
        }
      } else if (importMode) {
        return;
      }
      // The item is archived: first of all, check whether the storage area is deleted.
      checkItemStorageAreaAvailability(item, false);

      boolean historyEnabled = historyEnabled(item);
      if (historyEnabled) {
        throw new ResourceGoneException();
      } else {
        throw new ResourceNotFoundException();
      }
    }
  }

  /**
   * Same storage area check as the overload below, but import mode comes from importModeEnabled
   * and a null item becomes ResourceNotFoundException.
   */
  private void checkItemStorageAreaAvailability(IResource item) throws ResourceNotFoundException, StorageAreaNotFoundException,
      StorageAreaGoneException, TeamRepositoryException {
    if (item == null) {
      throw new ResourceNotFoundException();
    }
    checkItemStorageAreaAvailability(item, importModeEnabled());
  }

  /**
   * Skips the check in import mode and for storage areas themselves. A resource without a storage
   * area handle ends up with a null area and thus StorageAreaNotFoundException.
   */
  private void checkItemStorageAreaAvailability(IResource item, boolean isImportModeEnabled)
      throws TeamRepositoryException, StorageAreaNotFoundException, StorageAreaGoneException {
    boolean check = !isImportModeEnabled;
    if (check && !(item instanceof IApplicationStorageArea)) {
      IResource storageArea = null;
      if (item.getStorageArea() != null) {
        storageArea = resourceService.getResourceByHandle(item.getStorageArea());
      }
      checkStorageAreaAvailability(storageArea);
    }
  }

  /**
   * Null means the area does not exist; an archived area counts as deleted and yields
   * StorageAreaGoneException.
   */
  private void checkStorageAreaAvailability(IResource storageArea) throws StorageAreaNotFoundException, StorageAreaGoneException {
    if (storageArea == null) {
      throw new StorageAreaNotFoundException();
    }
    // Check the archive flag on the storage area
    if (storageArea.isArchived()) {
      throw new StorageAreaGoneException();
    }
  }

  /**
   * Looks the area up under its URI with no parent area, first as staged in the given change and
   * then, if absent there, in its committed state, so an area created within the change is still
   * found.
   */
  private void checkStorageAreaAvailability(String storageAreaName, String changeId)
      throws TeamRepositoryException, StorageAreaNotFoundException, StorageAreaGoneException {
    String storageAreaUri = ResourceUtil.getResourceURI(null, storageAreaName);
    IResource storageAreaItem = getResourceRaw(storageAreaUri, changeId);
    if (storageAreaItem == null) {
      // Fall back to the storage area outside of the change
      storageAreaItem = getResourceRaw(storageAreaUri, null);
    }
    checkStorageAreaAvailability(storageAreaItem);
  }

  /**
   * Updates in import mode must carry creator, creation time, modifier and modification time. The
   * modification time must lie strictly before now, using the same strict Calendar.after test as
   * creation.
   */
  private void checkUpdatePreconditionsInImportMode(com.ibm.team.jfs.sdk.storage.IResource resource) throws IllegalResourceException {
    if (resource.getCreator() == null) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreatorDuringUpdate")); //$NON-NLS-1$
    }

    if (resource.getCreated() == null) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreatedTimeDuringUpdate")); //$NON-NLS-1$
    }
    if (resource.getModifiedBy() == null) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.ModifiedByUserMustBeSet")); //$NON-NLS-1$
    }

    if (resource.getModified() == null) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.ModifiedTimeMustBeSet")); //$NON-NLS-1$
    }

    // Advanced check: make sure that resource updates time is in the past
    Date date = resource.getModified();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    boolean resourceUpdatedInThePast = Calendar.getInstance().after(calendar);
    if (!resourceUpdatedInThePast) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.CreatorTimeMustNotBeInTheFuture2")); //$NON-NLS-1$
    }
  }

  /**
   * In sync mode the creator must equal the stored item's creator, compared with equals on the
   * handles. The modifier must be supplied, because setUpdateResourcePropertiesInSyncMode copies
   * it onto the new state.
   */
  private void checkUpdatePreconditionsInSyncMode(com.ibm.team.jfs.sdk.storage.IResource resource, IResource originalItem)
      throws IllegalResourceException {
    if (!((com.ibm.team.jfs.resource.internal.Resource) originalItem).getCreator().equals(resource.getCreator())) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.CreatorsMustBeTheSame")); //$NON-NLS-1$
    }
    if (resource.getModifiedBy() == null) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.ModifiedByUserMustBeSet")); //$NON-NLS-1$
    }
  }

  /**
   * Returns the import mode flag used by the write paths. During a migration, writes are refused
   * unless import mode is enabled, and then the result is true. Outside a migration the result is
   * false even if the import mode property is set, unless read-only mode makes the method throw.
   * Read-only mode is not consulted during a migration.
   */
  private boolean checkWritePermision() throws TeamRepositoryException, ServiceUnavailableException {
    if (migrationProgressService.isMigrationInProgress()) {
      // If server is in "migration mode", deny the write operation, unless import mode is enabled
      if (!importModeEnabled()) {
        throw new ServiceUnavailableException(Messages.getClientString("StorageService.CannotWriteMigrationInProgress")); //$NON-NLS-1$
      }
      return true;
    } else if (readOnlyModeService.isReadOnlyMode()) {
      throw new ServiceUnavailableException(Messages.getClientString("StorageService.CannotWriteReadOnlyMode")); //$NON-NLS-1$
    }
    return false;
  }

  /**
   * Publishes every resource staged under changeId in one write transaction. Change markers are
   * saved from their marker, and other staged states are saved with the change id cleared. Any
   * conflict entry for the change makes the commit fail with ConcurrentModificationException
   * before anything is written. A change with no resources fails with IllegalOperationException.
   */
  public void commitChange(final String changeId) throws JfsException {
    final long start = System.currentTimeMillis();
    try {
      // Scan for conflicts.
      String conflictURL = new StringBuilder("conflict/").append(changeId).toString(); //$NON-NLS-1$
      // The LIKE parameter "conflict/<changeId>/%" matches every conflict entry stored below that
      // change's conflict prefix.
      IItemQueryResult conflicts = serverQueryService.queryItems(Queries.getAllConflictsForChange(),
          new Object[] { conflictURL + "/%" }); //$NON-NLS-1$
      if (conflicts.hasNext()) {
        throw new ConcurrentModificationException();
      }

      String resourceNotificationId = null;
      boolean importMode = checkWritePermision();
      if (!importMode) {
        resourceNotificationId = new StringBuilder("CHANGE ").append(changeId).toString(); //$NON-NLS-1$
      }
      runWriteTransaction(new ResourceWriteTransaction() {
        public IResourceHandle runWithResult() throws JfsException, TeamRepositoryException {
          IResourceHandle lastSaved = null;
          try {
            List<String> addedURLs = null;
            List<String> deletedURLs = null;
            String configurationId;
            if (vvcMapping == null) {
              configurationId = null;
            } else {
              configurationId = getCurrentConfiguration();
            }

            IItemQuery query = Queries.getAllResourcesInChange();
            IItemQueryResult queryResult = serverQueryService.queryItems(query, new Object[] { changeId });
            if (!queryResult.hasNext()) {
              throw new IllegalOperationException(NLS.bind(Messages.getClientString("StorageService.ChangeNotExistOrCommitted"), //$NON-NLS-1$
                  changeId));
            }

            while (queryResult.hasNext()) {
              // Handles are read at most 250 at a time and each is fetched as staged in the
              // change.
              IItemHandle[] handles = queryResult.nextHandles(250);
              for (IItemHandle handle : handles) {
                ResourceImpl resource = (ResourceImpl) resourceService.basicFetchResource(handle, changeId);
                // A state that the query listed but the fetch cannot return is reported as a
                // concurrent modification, which fails the whole commit.
                if (resource == null) {
                  throw new ConcurrentModificationException();
                }

                // Archived staged states count as deletions for the VVC update and live ones as
                // additions; each list is created on first use, so a kind that never occurs stays
                // null.
                if (configurationId != null) {
                  if (resource.isArchived()) {
                    if (deletedURLs == null) {
                      deletedURLs = new ArrayList<String>();
                    }
                    deletedURLs.add(completeStorageURI(resource.getUri()));
                  } else {
                    if (addedURLs == null) {
                      addedURLs = new ArrayList<String>();
                    }
                    addedURLs.add(completeStorageURI(resource.getUri()));
                  }
                }

                String uri = resource.getUri();
                // Change markers are saved from the marker
                if (uri.startsWith("changes/")) { //$NON-NLS-1$
                  lastSaved = resourceService.basicSaveResourceFromMarker(resource, true);
                } else {
                  // Clear the change id on a working copy and save it.
                  resource = (ResourceImpl) resource.getWorkingCopy();
                  ResourceUtil.setChangeId(resource, null);
                  lastSaved = resourceService.basicSaveResource(resource, true);
                }
              }
            }

            if (configurationId != null) {
              updateConfiguration(configurationId, addedURLs, deletedURLs);
            }
          } catch (ConcurrentModificationException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
          } catch (ConcurrentCreationException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
          }
          return lastSaved;
        }
      }, resourceNotificationId);
    } catch (TeamRepositoryException e) {
      // Rethrows a JfsException carried as cause, so callers see for example
      // ConcurrentModificationException rather than a server error.
      if (e.getCause() instanceof JfsException) {
        throw (JfsException) e.getCause();
      }
      throw new InternalServerErrorException(e.getMessage(), e);
    } finally {
      counterService.updateCounter(commitChangeCounter, System.currentTimeMillis() - start);
    }
  }

  /**
   * Gives the same result as completeStorageURI.
   */
  public String completeStorageJPI(String relativeResourceURI) {
    return completeStorageURI(relativeResourceURI);
  }

  /**
   * Plain concatenation with no separator added: base "B/" and "storage/sa/r" give
   * "B/storage/sa/r". An unset repositoryURL becomes the text "null" through String.valueOf.
   */
  public String completeStorageURI(String relativeResourceURI) {
    return new StringBuilder(String.valueOf(repositoryURL)).append(relativeResourceURI).toString();
  }

  /**
   * Null-preserving conversion applied to caller-supplied dates in import mode.
   */
  private Timestamp convertToTimestamp(Date date) {
    return date == null ? null : new Timestamp(date.getTime());
  }

  /**
   * Copies the content fields and the context URI from the caller's wrapper onto a freshly fetched
   * one, so saveWithNoStateCheck writes the caller's data on top of the latest state.
   */
  private void copyContenValues(com.ibm.team.jfs.sdk.storage.IResource source, com.ibm.team.jfs.sdk.storage.IResource target)
      throws JfsException {
    target.setCharacterEncoding(source.getCharacterEncoding());
    target.setContent(source.getContent());
    target.setContentLength(source.getContentLength());
    target.setContentType(source.getContentType());
    target.setContextUri(source.getContextUri());
  }

  /**
   * Prefers the server's time service and falls back to the local clock only when that service
   * cannot be obtained.
   */
  private long currentTimeMillis() {
    try {
      return ((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis();
    } catch (TeamRepositoryException e) {
      return System.currentTimeMillis();
    }
  }

  /**
   * Deletes the resource, then removes its URL from the current VVC configuration when both a
   * mapping and a configuration exist. Time is recorded only when no exception escapes.
   */
  public void delete(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
    long start = System.currentTimeMillis();
    delete(resource, false);
    String configurationId;
    if (vvcMapping != null && (configurationId = getCurrentConfiguration()) != null) {
      String storageURL = completeStorageURI(resource.getUri());
      List<String> deletedURLs = Arrays.asList(new String[] { storageURL });
      updateConfiguration(configurationId, null, deletedURLs);
    }
    counterService.updateCounter(deleteCounter, System.currentTimeMillis() - start);
  }

  /**
   * Takes the retrying path when the wrapper ignores state and the strict path otherwise;
   * bulkUpdate uses the returned handle.
   */
  protected IResourceHandle delete(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
    assertNotNull(resource);
    if (isIgoringState(resource)) {
      return deleteWithNoStateCheck(resource, batch);
    } else {
      return deleteWithStateCheck(resource, batch);
    }
  }

  /**
   * Runs the actual delete in a write transaction, sending storage areas to deleteStorageArea and
   * other resources to deleteResource. The notification "DELETED <uri>" is sent only outside
   * import mode and outside batches. Likewise, the wrapper is refreshed from the returned handle
   * only when not batching, since bulkUpdate refreshes wrappers itself.
   */
  private IResourceHandle delete(final com.ibm.team.jfs.sdk.storage.IResource resource, final boolean importMode,
      final boolean deleteHistory, final boolean batch) throws JfsException {
    try {
      IResourceHandle item = null;
      try {
        String resourceNotificationId = null;
        if (!importMode && !batch) {
          resourceNotificationId = new StringBuilder("DELETED ").append(resource.getUri()).toString(); //$NON-NLS-1$
        }
        item = runWriteTransaction(new ResourceWriteTransaction() {
          public IResourceHandle runWithResult() throws JfsException, TeamRepositoryException {
            return resource instanceof IStorageArea
                ? deleteStorageArea((IStorageArea) resource, importMode, deleteHistory, batch)
                : deleteResource(resource, importMode, deleteHistory, batch);
          }
        }, resourceNotificationId);
      } finally {
        if (item != null && !batch) {
          Resource rsc = (Resource) resource;
          rsc.setItem(item, false);
        }
      }
      return item;
    } catch (LicenseNotGrantedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  // Returns the change notifier for the given consumer key
  private ChangeNotifier getChangeNotifier(String consumerKey) {
    return indexingService.changeNotifier(consumerKey);
  }

  /**
   * Removes the resource together with its history. It makes the same state-check or retry choice
   * as delete, but deleteHistory=true makes deleteResource use the no-history archive even when
   * the area keeps history.
   */
  public void deleteHistory(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
    long start = System.currentTimeMillis();
    assertNotNull(resource);
    if (isIgoringState(resource)) {
      deleteHistoryWithNoStateCheck(resource);
    } else {
      deleteHistoryWithStateCheck(resource);
    }
    String configurationId;
    if (vvcMapping != null && (configurationId = getCurrentConfiguration()) != null) {
      String storageURL = completeStorageURI(resource.getUri());
      List<String> deletedURLs = Arrays.asList(new String[] { storageURL });
      updateConfiguration(configurationId, null, deletedURLs);
    }
    counterService.updateCounter(deleteHistoryCounter, System.currentTimeMillis() - start);
  }

  /**
   * A new wrapper has no stored state to compare against, so the latest state is fetched first.
   * Otherwise one retry against a freshly fetched state follows a concurrent modification; a
   * second conflict propagates.
   */
  private void deleteHistoryWithNoStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
    if (isNew(resource)) {
      // If no state is specified return the latest state in the repository
      com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
      deleteHistoryWithStateCheck(fetchedResource);
    } else {
      try {
        deleteHistoryWithStateCheck(resource);
      } catch (ConcurrentModificationException e) {
        // Retry in case of concurrent modification and state is ignored
        com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
        deleteHistoryWithStateCheck(fetchedResource);
      }
    }
  }

  /**
   * A new resource cannot be deleted because nothing is stored for it yet. In import mode a
   * caller-set revision id is refused for history deletion.
   */
  private void deleteHistoryWithStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
    try {
      boolean importMode = checkWritePermision();

      ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
      // Check to make sure that this resource is not new since we can
      // not create a non-existent resource and immediately delete it
      if (isNew(resource)) {
        throw new IllegalResourceException(Messages.getClientString("StorageService.CannotDeleteUnexistingResource2")); //$NON-NLS-1$
      }
      if (importMode && isSetRevisionId(resource)) {
        throw new IllegalResourceException(Messages.getClientString("StorageService.SetRevisionIdNotSupportedOnDelete")); //$NON-NLS-1$
      }

      // Delete the item (resource or storage area) and its content
      delete(resource, importMode, true, false);
    } catch (LicenseNotGrantedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  /**
   * Deletes one item after checking that it is available. In import mode the thread gets write
   * access around the call; storage areas are archived and other resources are deleted outright,
   * leaving the result null for them. Otherwise a history-keeping area archives the item, while a
   * no-history area or a history deletion replaces it with an empty archived copy.
   */
  IResourceHandle deleteResource(com.ibm.team.jfs.sdk.storage.IResource resource, boolean importMode, boolean deleteHistory,
      boolean batch) throws ResourceNotFoundException, ResourceGoneException, TeamRepositoryException,
      ConcurrentModificationException, IllegalResourceException, ForbiddenException, StorageAreaNotFoundException,
      StorageAreaGoneException {
    try {
      IResourceHandle result = null;
      // Works on the wrapper's working copy, so the delete is checked against the state the caller
      // holds.
      IResource item = getInternalItem(resource);
      checkItemAvailability(item, importMode);
      try {
        if (importMode) {
          Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
          try {
            boolean isStorageArea = item.getItemType().equals(IApplicationStorageArea.ITEM_TYPE);
            if (isStorageArea) {
              result = resourceService.archiveResource(item, batch);
            } else {
              // In import mode, delete the item for real
              resourceService.deleteResource(item, batch);
            }
          } finally {
            // Restores the previous access state in finally, so the grant does not outlive this
            // call.
            ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldState);
          }
        } else {
          boolean historyEnabled = historyEnabled(item);
          if (historyEnabled && !deleteHistory) {
            // Archive the item keeping history
            result = resourceService.archiveResource(item, batch);
          } else {
            // Archive the item without history
            result = archiveResourceNoHistoryMode(item, batch, deleteHistory);
          }
        }
        return result;
      } catch (ConcurrentModificationException e) {
        // Check the state of storage area if not trying to delete a storage area
        if (!(resource instanceof IStorageArea)) {
          // On a conflict the storage area is checked again, so a concurrently deleted area is
          // reported as StorageAreaNotFound or StorageAreaGone; if the area is fine, the original
          // exception is rethrown.
          checkStorageAreaAvailability(resource.getStorageAreaName(), resource.getChange());
        }
        throw e;
      }
    } catch (PermissionDeniedException e) {
      throw new ForbiddenException(Messages.getClientString("StorageService.UserNotAuthorizedToGetResource"), e); //$NON-NLS-1$
    } catch (LicenseNotGrantedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    }
  }

  /**
   * Deletes a storage area and then every resource whose URI lies below it. Contained resources
   * are archived when the area keeps history and neither history deletion nor import mode applies;
   * otherwise they are deleted. A failure on one contained resource is logged and the loop goes
   * on.
   */
  IResourceHandle deleteStorageArea(IStorageArea resource, boolean importMode, boolean deleteHistory, boolean batch)
      throws ConcurrentModificationException, ForbiddenException, ResourceNotFoundException, ResourceGoneException,
      IllegalResourceException, StorageAreaNotFoundException, StorageAreaGoneException {
    try {
      // check whether the contained resources keep their history
      boolean withHistory = deleteHistory ? false : isStorageAreaWithHistory(resource.getUri());

      IResourceHandle result = deleteResource(resource, importMode, deleteHistory, batch);

      IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
      // "<uri>/%" matches all URIs under the area, e.g. "storage/sa/%" covers "storage/sa/doc1".
      Object[] parameters = new Object[] { resource.getUri() + "/%" }; //$NON-NLS-1$
      ItemResultWrapper aResult = new ItemResultWrapper(
          queryService.queryItems(getAllResourcesForStorageAreaQuery(), parameters));
      // Delete or archive the contained resources
      IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
      try {
        // The array is reused as a buffer of up to 100 handles for each fetch.
        IItemHandle[] handles = new IItemHandle[100];
        while (aResult.hasNext()) {
          handles = aResult.nextHandles(handles);
          IItem[] storageAreaItems = itemService.fetchItems(handles, IRepositoryItemService.COMPLETE);
          for (IItem storageAreaItem : storageAreaItems) {
            try {
              if (storageAreaItem != null) {
                IResource res = (IResource) storageAreaItem;
                if (withHistory && !importMode) {
                  // Committed items that are already archived need no work. An item staged in a
                  // change is archived from a working copy with its change id cleared, so the
                  // archived state is not tied to that change.
                  if (ResourceUtil.getChangeId(res) == null) {
                    if (res.isArchived()) {
                      // The item is already archived (change is null) => do nothing.
                      continue; // no else
                    }
                  } else {
                    res = (IResource) res.getWorkingCopy();
                    ResourceUtil.setChangeId(res, null);
                  }
                  resourceService.archiveResource(res, batch);
                } else {
                  // non history mode
                  if (!importMode) {
                    resourceService.deleteResource((IResource) storageAreaItem, batch);
                  } else {
                    // In import mode, delete the item for real
                    Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
                    try {
                      resourceService.deleteResource((IResource) storageAreaItem, batch);
                    } finally {
                      ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldState);
                    }
                  }
                }
              }
            } catch (TeamRepositoryException e) {
              getLog().error(
                  NLS.bind(Messages.getServerString("StorageService.ErrorDeletingResource"), ((IResource) storageAreaItem).getUri(), //$NON-NLS-1$
                      resource.getUri()),
                  e);
            }
          }
        }
        return result;
      } finally {
        // The query result is closed in finally whatever happens in the loop.
        aResult.close();
      }
    } catch (LicenseNotGrantedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  /**
   * Ignoring state means the caller's version need not match. A new wrapper deletes the latest
   * stored state, and a concurrent modification is retried once against a freshly fetched state; a
   * second conflict propagates.
   */
  private IResourceHandle deleteWithNoStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
    if (isNew(resource)) {
      // If no state is specified return the latest state in the repository
      com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
      return deleteWithStateCheck(fetchedResource, batch);
    }
    try {
      return deleteWithStateCheck(resource, batch);
    } catch (ConcurrentModificationException e) {
      // Retry in case of concurrent modification and state is ignored
      com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
      return deleteWithStateCheck(fetchedResource, batch);
    }
  }

  /**
   * In import mode a delete is stored as an update that marks the resource archived, so
   * caller-supplied modifier, time and revision apply. Otherwise the normal delete runs, keeping
   * history where the area enables it.
   */
  private IResourceHandle deleteWithStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
    try {
      boolean importMode = checkWritePermision();

      ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
      // Check to make sure that this resource is not new since we can
      // not create a non-existent resource and immediately delete it
      if (isNew(resource)) {
        throw new IllegalResourceException(Messages.getClientString("StorageService.CannotDeleteUnexistingResource")); //$NON-NLS-1$
      }

      // In import mode, the resource is archived through an update.
      if (importMode) {
        return saveUpdate(resource, true, importMode, batch);
      } else {
        return delete(resource, importMode, false, batch);
      }
    } catch (LicenseNotGrantedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  /**
   * Throws away everything staged under changeId in one transaction. Conflict entries and change
   * markers are deleted, and other staged states are undone. States the fetch cannot return are
   * skipped, and an unknown change id raises no error.
   */
  @Override
  public void discardChange(final String changeId) throws JfsException {
    final long start = System.currentTimeMillis();
    try {
      ITransactionRunnable<Object> transaction = new ITransactionRunnable<Object>() {
        @Override
        public JfsRuntimeException run() throws TeamRepositoryException {
          String conflictURL = new StringBuilder("conflict/").append(changeId).toString(); //$NON-NLS-1$
          IItemQueryResult conflicts = serverQueryService.queryItems(Queries.getAllConflictsForChange(),
              new Object[] { conflictURL + "/%" }); //$NON-NLS-1$
          while (conflicts.hasNext()) {
            IResource conflict = resourceService.basicFetchResource(conflicts.nextHandle(), changeId);
            if (conflict != null) {
              resourceService.basicDeleteResource(conflict, true);
            }
          }
          IItemQuery query = Queries.getAllResourcesInChange();
          IItemQueryResult queryResult = serverQueryService.queryItems(query, new Object[] { changeId });
          while (queryResult.hasNext()) {
            IItemHandle[] handles = queryResult.nextHandles(250);
            for (IItemHandle handle : handles) {
              ResourceImpl resource = (ResourceImpl) resourceService.basicFetchResource(handle, changeId);
              if (resource != null) {
                String uri = resource.getUri();
                // Change markers are deleted, other resources get their change undone
                if (uri.startsWith("changes/")) { //$NON-NLS-1$
                  resourceService.basicDeleteResource(resource, true);
                } else {
                  resourceService.basicUndoChange(resource, true);
                }
              }
            }
          }
          return null;
        }
      };
      ITransactionService txService = (ITransactionService) getService(ITransactionService.class);
      txService.runInTransaction(false, transaction);
    } catch (TeamRepositoryException e) {
      if (e.getCause() instanceof JfsException) {
        throw (JfsException) e.getCause();
      }
      throw new InternalServerErrorException(e.getMessage(), e);
    } finally {
      counterService.updateCounter(discardChangeCounter, System.currentTimeMillis() - start);
    }
  }

  /**
   * Undoes the staging of a single resource in the backend; a JfsException carried as cause is
   * rethrown unchanged.
   */
  @Override
  public void discardResourceChange(String changeId, String storageAreaName, String name) throws JfsException {
    if (changeId == null) {
      throw new IllegalOperationException(Messages.getServerString("StorageService.ChangeMustNotBeNull")); //$NON-NLS-1$
    }

    long start = System.currentTimeMillis();
    try {
      resourceService.basicDiscardResourceChange(changeId, storageAreaName, name);
    } catch (TeamRepositoryException e) {
      if (e.getCause() instanceof JfsException) {
        throw (JfsException) e.getCause();
      }
      throw new InternalServerErrorException(e.getMessage(), e);
    }
    counterService.updateCounter(discardResourceChangeCounter, System.currentTimeMillis() - start);
  }

  /**
   * Re-reads the latest committed state for a wrapper; storage areas are looked up by name alone
   * because they have no parent area.
   */
  private com.ibm.team.jfs.sdk.storage.IResource fetch(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
    if (resource instanceof IStorageArea) {
      return internalFetch(null, null, resource.getName());
    } else {
      return internalFetch(null, resource.getStorageAreaName(), resource.getName());
    }
  }

  /**
   * The counter is updated in finally, so failed fetches are timed too.
   */
  public com.ibm.team.jfs.sdk.storage.IResource fetch(String storageAreaName, String name) throws ResourceNotFoundException,
      ResourceGoneException, ForbiddenException, ServiceUnavailableException, StorageAreaNotFoundException,
      StorageAreaGoneException {
    long start = System.currentTimeMillis();
    try {
      return internalFetch(null, storageAreaName, name);
    } finally {
      counterService.updateCounter(fetchCounter, System.currentTimeMillis() - start);
    }
  }

  public com.ibm.team.jfs.sdk.storage.IResource fetchInChange(String changeId, String storageAreaName, String name)
      throws ResourceNotFoundException, ResourceGoneException, ForbiddenException, ServiceUnavailableException,
      StorageAreaNotFoundException, StorageAreaGoneException {
    long start = System.currentTimeMillis();
    try {
      return internalFetch(changeId, storageAreaName, name);
    } finally {
      counterService.updateCounter(fetchInChangeCounter, System.currentTimeMillis() - start);
    }
  }

  /**
   * Resolves the resource URI, reads it as staged in the change (null means committed), and if
   * absent retries through basicGetResource. If still missing, a missing or deleted storage area
   * is reported first. The final availability check decides import mode itself, so archived items
   * are returned only while import mode is enabled.
   */
  private com.ibm.team.jfs.sdk.storage.IResource internalFetch(String changeId, String storageAreaName, String name)
      throws ServiceUnavailableException, ResourceNotFoundException, StorageAreaNotFoundException, StorageAreaGoneException,
      ResourceGoneException, ForbiddenException {
    // Runs outside the try, so its exception is not converted by the catches below.
    ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
    try {
      if (name == null) {
        // Thrown unchecked; the catches below do not convert it.
        throw new IllegalArgumentException(Messages.getServerString("StorageService.NameMustNotBeNull1")); //$NON-NLS-1$
      }
      String uri = ResourceUtil.getResourceURI(storageAreaName, name);
      IResource item = getResourceRaw(uri, changeId);
      if (item == null) {
        // Retry through the resource handle
        item = basicGetResource(uri, changeId);
      }
      if (item == null && storageAreaName != null) {
        // Maybe the storage area was deleted.
        checkStorageAreaAvailability(storageAreaName, changeId);
      }
      checkItemAvailability(item, true, false);
      return newResource(item);
    } catch (PermissionDeniedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  /**
   * Wraps a stored item as a StorageArea or a plain Resource, passing false for the flag that
   * newResource(String, String) and newStorageArea set to true.
   */
  com.ibm.team.jfs.sdk.storage.IResource newResource(IResource item) {
    if (item instanceof IApplicationStorageArea) {
      return new StorageArea((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
    } else {
      return new Resource((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
    }
  }

  /**
   * Returns the latest stored state even when it is archived, because no item availability check
   * is made. Only the storage area is checked, and a deleted area is reported as not found.
   */
  public com.ibm.team.jfs.sdk.storage.IResource fetchLastRevision(String storageAreaName, String name)
      throws StorageAreaNotFoundException, ResourceNotFoundException, ServiceUnavailableException, ForbiddenException {
    long start = System.currentTimeMillis();
    ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
    try {
      if (name == null) {
        throw new IllegalArgumentException(Messages.getServerString("StorageService.NameMustNotBeNull2")); //$NON-NLS-1$
      }
      String uri = ResourceUtil.getResourceURI(storageAreaName, name);
      IResource item = getResourceRaw(uri, null);
      if (item == null) {
        // Retry through the resource handle
        item = basicGetResource(uri, null);
      }
      try {
        checkItemStorageAreaAvailability(item);
      } catch (StorageAreaGoneException e) { // just pretend that the storage area does not exist.
        throw new StorageAreaNotFoundException();
      }
      if (item instanceof IApplicationStorageArea) {
        return new StorageArea((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
      } else {
        return new Resource((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
      }
    } catch (PermissionDeniedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    } finally {
      counterService.updateCounter(fetchLastRevisionCounter, System.currentTimeMillis() - start);
    }
  }

  /**
   * Loads one historical state by its revision id, which must parse as a UUID; states still staged
   * in a change are not returned.
   */
  public com.ibm.team.jfs.sdk.storage.IResource fetchRevision(String storageAreaName, String name, String revision)
      throws ResourceNotFoundException, ResourceGoneException, ServiceUnavailableException, ForbiddenException,
      StorageAreaNotFoundException, StorageAreaGoneException {
    long start = System.currentTimeMillis();
    ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
    try {
      if (name == null) {
        throw new IllegalArgumentException(Messages.getServerString("StorageService.NameMustNotBeNull3")); //$NON-NLS-1$
      }
      if (revision == null) {
        throw new IllegalArgumentException("Revision must not be null"); //$NON-NLS-1$
      }
      String uri = ResourceUtil.getResourceURI(storageAreaName, name);
      IResource item = getResourceRaw(uri, null);
      if (item == null) {
        // Retry through the resource handle
        item = basicGetResource(uri, null);
      }
      checkItemStorageAreaAvailability(item);
      IResource state = getRevision(item, revision);
      if (state instanceof IApplicationStorageArea) {
        return new StorageArea((com.ibm.team.jfs.resource.internal.Resource) state, false, this);
      } else {
        return new Resource((com.ibm.team.jfs.resource.internal.Resource) state, false, this);
      }
    } catch (PermissionDeniedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    } finally {
      counterService.updateCounter(fetchRevisionCounter, System.currentTimeMillis() - start);
    }

  }

  /**
   * Feeds the collector every resource staged in changeId, read as staged in that change. For a
   * change marker, the real URI stored in the marker is looked up and that resource's staged state
   * is delivered instead. Anything that cannot be resolved is skipped, and the collector returning
   * false stops the scan.
   */
  @Override
  public void findChangedResources(String changeId, IChangeCollector collector) throws JfsException {
    long start = System.currentTimeMillis();
    try {
      if (changeId == null) {
        throw new IllegalArgumentException("Change id must not be null"); //$NON-NLS-1$
      }
      if (collector == null) {
        throw new IllegalArgumentException("Collector must not be null"); //$NON-NLS-1$
      }
      ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
      IResourceServiceInternal resourceServiceInternal = (IResourceServiceInternal) getService(
          IResourceServiceInternal.class);

      ItemResultWrapper results = null;
      try {
        results = new ItemResultWrapper(((IServerQueryService) getService(IServerQueryService.class))
            .queryItems(Queries.getAllResourcesInChange(), new Object[] { changeId }));
        while (results.hasNext()) {
          IItemHandle handle = results.nextHandle();
          IResource resource = resourceServiceInternal.basicFetchResource(handle, changeId);
          if (resource == null) {
            continue;
          }
          String uri = resource.getUri();
          // Is this a change marker? If so, we need to use the URI stored in the change marker to fetch the
          // resource's state.
          if (uri.startsWith("changes/")) { //$NON-NLS-1$
            String realURI = ResourceUtil.getResourceURIFromChangeMarker(resource);
            handle = resourceServiceInternal.basicGetResourceHandle(realURI);
            if (handle == null) {
              continue;
            }
            resource = resourceServiceInternal.basicFetchResource(handle, changeId);
            if (resource == null) {
              continue;
            }
          }

          if (!collector.acceptResource(new Resource((com.ibm.team.jfs.resource.internal.Resource) resource, false, this))) {
            break;
          }
        }
      } finally {
        if (results != null) {
          results.close();
        }
      }
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    } finally {
      counterService.updateCounter(findChangedResourcesCounter, System.currentTimeMillis() - start);
    }
  }

  /**
   * This method can do two things. 1) If a non-null storage area uri is passed in, then this method will call back on the
   * collector to report the resources contains inside the specified storage area 2) Otherwise it will call back the collector
   * to report all the storage areas.
   */
  private void findStorageAreaOrResources(String storageAreaUri, ResourceFilter filter, IResourceCollector collector)
      throws ServiceUnavailableException {
    // Streams a data query of (uri, change id, archived) rows and reports only the last path
    // segment of each URI, e.g. "storage/sa/doc1" reports "doc1". Archived rows are reported only
    // when history is kept and the filter includes archived resources.
    try {
      if (collector == null) {
        throw new IllegalArgumentException("Collector must not be null"); //$NON-NLS-1$
      }
      if (filter == null) {
        filter = DEFAUT_FILTER;
      }

      ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
      IResourceServiceInternal resourceServiceInternal = (IResourceServiceInternal) getService(IResourceServiceInternal.class);

      boolean withHistory = isStorageAreaWithHistory(storageAreaUri);
      boolean includeArchived = filter.isArchivedResourceIncluded();

      IDataQueryResult results = null;
      try {
        IteratorData data = getIteratorData(storageAreaUri, filter);
        results = ((IServerQueryService) getService(IServerQueryService.class)).queryData(data.dataQuery, data.queryParameters);
        while (results.hasNext()) {
          IDataRow row = results.nextDataRow();
          String uri = row.getString(0);
          String changeId = row.getString(1);
          boolean archived = row.getBoolean(2);

          // A row staged in a change is reported only if its committed state can be fetched, and
          // then as live, so an item that exists only inside a change stays hidden.
          if (changeId != null) {
            IResourceHandle handle = resourceServiceInternal.basicGetResourceHandle(uri);
            IResource resource = resourceServiceInternal.basicFetchResource(handle, null);
            if (resource == null) {
              continue;
            }
            // The resource is available: report it as not archived
            archived = false;
          }
          // Example: an archived row in a no-history area is skipped even when the filter asks for
          // archived resources.
          if (archived && (!withHistory || !includeArchived)) {
            continue;
          }
          if (!collector.acceptResource(uri.substring(uri.lastIndexOf("/") + 1))) { //$NON-NLS-1$
            break;
          }
        }
      } finally {
        if (results != null) {
          results.close();
        }
      }
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  /**
   * Resources of a storage area live under "storage/<name>", so the name is turned into that URI
   * before listing.
   */
  public void findResources(String storageAreaName, ResourceFilter filter, IResourceCollector collector) throws JfsException {
    if (storageAreaName == null || storageAreaName.length() == 0) {
      throw new IllegalArgumentException(Messages.getServerString("StorageService.StorageAreaNameMustNotBeNull2")); //$NON-NLS-1$
    }

    long start = System.currentTimeMillis();
    findStorageAreaOrResources("storage/" + storageAreaName, filter, collector); //$NON-NLS-1$
    counterService.updateCounter(findResourcesCounter, System.currentTimeMillis() - start);
  }

  /**
   * A null storage area URI makes the shared listing report the storage areas themselves instead
   * of their contents.
   */
  public void findStorageAreas(ResourceFilter filter, IResourceCollector collector) throws JfsException {
    long start = System.currentTimeMillis();

    findStorageAreaOrResources(null, filter, collector);
    counterService.updateCounter(findStorageAreasCounter, System.currentTimeMillis() - start);
  }

  /**
   * Gives a random UUID string, used as the name when the caller supplies none.
   */
  private String generateName() {
    return UUID.generate().getUuidValue();
  }

  /**
   * Built once and reused; synchronized so that concurrent first callers do not each build and
   * overwrite the query. Its single string argument is a LIKE pattern on the resource URI.
   */
  private synchronized IItemQuery getAllResourcesForStorageAreaQuery() {
    if (allResourcesForStorageAreaQuery == null) {
      BaseResourceQueryModel.ResourceQueryModel queryModel = BaseResourceQueryModel.ResourceQueryModel.ROOT;
      allResourcesForStorageAreaQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
      IStringField field = queryModel.uri();
      allResourcesForStorageAreaQuery.filter(field._like(allResourcesForStorageAreaQuery.newStringArg()));
    }
    return allResourcesForStorageAreaQuery;
  }

  /**
   * Returns the key of the current consumer.
   */
  private String getAuthorizationKey() {
    return ((IResourceService) getService(IResourceService.class)).getCurrentConsumer();
  }

  public ICachedContentService getCachedContentService() {
    return (ICachedContentService) getService(ICachedContentService.class);
  }

  /**
   * Maps a context URI to its UUID through the context manager. For a "/users/<segment>" URI that
   * is not a registered context, the decoded segment is tried as a user id. Failing that, the raw
   * segment is tried as a contributor UUID that must have a contributor record. Returns null when
   * none of these applies.
   */
  private UUID getContextId(String contextURI) throws TeamRepositoryException {
    IInternalContextManagerService contextManager = (IInternalContextManagerService) getService(
        IInternalContextManagerService.class);
    UUID contextID = contextManager.getContextIDFor(contextURI);
    if (contextID == null && contextURI.startsWith("/users/")) { //$NON-NLS-1$
      // check if user contributor id is a registered context
      String userID = UriUtil.decode(contextURI.substring("users/".length() + 1)); //$NON-NLS-1$
      IContributorHandle contributorHandle = getContributor(userID);
      if (contributorHandle == null) {
        // check if user uuid is valid
        ContributorIdentity identity = RepositoryFactory.eINSTANCE.createContributorIdentity();
        String userSegment = "/users/"; //$NON-NLS-1$
        String itemId = contextURI.substring(userSegment.length());
        // A segment that is neither a user id nor a UUID names no context.
        try {
          identity.setId(UUID.valueOf(itemId));
        } catch (IllegalArgumentException e) {
          return null;
        }
        try {
          IContributorRecordHandle contributorRecordHandle = ((IContributorService) getService(IContributorService.class))
              .fetchContributorRecordByIdentity(identity);
          if (contributorRecordHandle == null) {
            return null;
          }
        } catch (ItemNotFoundException e) {
          return null;
        }
        return UUID.valueOf(itemId);
      }
      contextID = contributorHandle.getItemId();
    }
    return contextID;
  }

  private IContributorHandle getContributor(String userId) throws TeamRepositoryException {
    IContributorService contributorService = (IContributorService) getService(IContributorService.class);
    return contributorService.fetchContributorByUserId(userId);
  }

  /**
   * Latest committed state at the same URI, with change id null; used to detect a concurrent
   * creation.
   */
  private com.ibm.team.jfs.resource.internal.Resource getCurrentItem(IResource item) throws TeamRepositoryException {
    return (com.ibm.team.jfs.resource.internal.Resource) resourceService.getResourceByUri(item.getUri(), null);
  }

  /**
   * Casts to this package's Resource; a wrapper of another implementation fails here with
   * ClassCastException.
   */
  private IResource getInternalItem(com.ibm.team.jfs.sdk.storage.IResource resource) {
    return ((Resource) resource).getWorkingCopy();
  }

  /**
   * Returns the predecessor of a state, skipping a state staged in a change to reach its committed
   * predecessor. Backend failures surface as an unchecked InternalServerErrorException.
   */
  IResource getItemPredecessor(IAuditableHandle predecessorState) {
    if (predecessorState == null) {
      return null;
    }
    try {
      IResource resource = resourceService.getResourceStateByHandle(predecessorState);
      // If the predecessor state is marked - retrieve its real predecessor
      if (ResourceUtil.getChangeId(resource) != null) {
        resource = resourceService.basicFindPredecessor(resource);
      }
      return resource;
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  /**
   * Return a dataQuery with the corresponding parameters.
   */
  private IteratorData getIteratorData(String storageAreaUri, ResourceFilter filter) throws TeamRepositoryException {
    // A context URL in the filter restricts the listing to that context and must resolve, or the
    // call fails with IllegalArgumentException. Three queries are possible: all storage areas,
    // resources under an area, or resources under an area in one context. The filter's
    // live-resource flag is passed negated to the query builder.
    String contextURL = filter.getContextURL();
    UUID contextId = null;
    if (contextURL != null) {
      contextId = getContextId(contextURL);
      if (contextId == null) {
        throw new IllegalArgumentException(Messages.getClientString("MigrationQueryResults.InvalideContext")); //$NON-NLS-1$
      }
    }

    boolean includeLive = filter.isLiveResourceIncluded();
    IDataQuery query = null;
    Object[] queryParameters;
    if (storageAreaUri == null) {
      String consumerKey = null;
      // A filter of type ApplicationScopedStorageAreaFilter contributes its consumer key to the
      // storage area query; any other filter passes null.
      if ((Object) filter instanceof ApplicationScopedStorageAreaFilter) {
        consumerKey = ((ApplicationScopedStorageAreaFilter) (Object) filter).getConsumerKey();
      }
      queryParameters = IServerQueryService.EMPTY_PARAMETERS;
      query = Queries.getAllJFSStorageAreasDataQuery(consumerKey, !includeLive);
    } else if (contextId == null) {
      queryParameters = new Object[] { storageAreaUri + "/%" }; //$NON-NLS-1$
      query = Queries.getAllResourcesForStorageAreaDataQuery(false, !includeLive);
    } else {
      queryParameters = new Object[] { storageAreaUri + "/%", contextId }; //$NON-NLS-1$
      query = Queries.getAllResourcesForStorageAreaDataQuery(true, !includeLive);
    }

    IteratorData data = new IteratorData();
    data.dataQuery = query;
    data.queryParameters = queryParameters;
    return data;
  }

  private IOAuthProviderService getOAuthProviderService() {
    return (IOAuthProviderService) getService(IOAuthProviderService.class);
  }

  /**
   * Created on first use; later calls reuse the same pool.
   */
  public PooledXmlReader getReaderPool() {
    if (xmlReaderPool == null) {
      xmlReaderPool = RDFUtil.createReaderPool();
    }

    return xmlReaderPool;
  }

  /**
   * A null change id reads the committed state; a change id reads the state as staged in that
   * change.
   */
  private com.ibm.team.jfs.resource.internal.Resource getResourceRaw(String uri, String changeId) throws TeamRepositoryException {
    return (com.ibm.team.jfs.resource.internal.Resource) resourceService.getResourceByUri(uri, changeId);
  }

  public IResourceService getResourceService() {
    return resourceService;
  }

  /**
   * Writes the requested revision id as state id into the item's state handle and loads that
   * state. A non-UUID revision, a missing state and a state staged in a change all become
   * ResourceNotFoundException.
   */
  private IResource getRevision(IResource item, String revision) throws ResourceNotFoundException, TeamRepositoryException {
    IAuditableHandle handle = (IAuditableHandle) item.getStateHandle();
    UUID stateId = null;
    try {
      stateId = UUID.valueOf(revision);
    } catch (IllegalArgumentException e) {
      throw new ResourceNotFoundException();
    }
    ((AuditableHandle) handle).setStateId(stateId);
    try {
      IResource state = resourceService.getResourceStateByHandle(handle);
      if (state == null || ResourceUtil.getChangeId(state) != null) {
        throw new ResourceNotFoundException();
      }
      return state;
    } catch (ItemNotFoundException e) {
      throw new ResourceNotFoundException();
    }
  }

  private ITransactionService getTransactionService() {
    return (ITransactionService) getService(ITransactionService.class);
  }

  /**
   * Storage areas and items staged in a change always count as keeping history. Otherwise the
   * setting of the enclosing area is looked up, whose URI is everything before the last "/", e.g.
   * "storage/sa/doc1" gives "storage/sa".
   */
  private boolean historyEnabled(IResource resource) {
    if (resource.isApplicationStorageArea()) {
      return true;
    }
    if (ResourceUtil.getChangeId(resource) != null) {
      return true;
    }
    int i = resource.getUri().lastIndexOf("/"); //$NON-NLS-1$
    String storageAreaUri = resource.getUri().substring(0, i);
    return ((IHttpIndexingService) getService(IHttpIndexingService.class)).getIndexingContext()
        .isHistoryEnabled(storageAreaUri);
  }

  /**
   * Whether JFS is in import mode: an application migration is in progress or the import mode configuration property is set.
   *
   * @return whether the importMode was enabled.
   * @throws TeamRepositoryException
   */
  private boolean importModeEnabled() throws TeamRepositoryException {
    // Evaluated on every call: a migration of the current application or the configuration
    // property enables import mode.
    String applicationId = ((IApplicationContextService) getService(IApplicationContextService.class)).getApplicationId();
    if (((IMigrationProgressService) getService(IMigrationProgressService.class))
        .isApplicationMigrationInProgress(applicationId) ||
        getBooleanConfigProperty(IMPORT_MODE_ENABLED)) {
      return true;
    }
    return false;
  }

  /**
   * Unchecked variant for other callers; backend errors become InternalServerErrorException.
   */
  public boolean isImportModeEnabled() {
    try {
      return importModeEnabled();
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  /**
   * Asserts the named admin permission and turns a denial into false instead of an exception.
   */
  public boolean isJazzAdmin() {
    IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
    try {
      permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
      return true;
    } catch (PermissionDeniedException e) {
      return false;
    }
  }

  private boolean isIgoringState(com.ibm.team.jfs.sdk.storage.IResource resource) {
    return ((Resource) resource).isIgnoringState();
  }

  private boolean isNew(com.ibm.team.jfs.sdk.storage.IResource resource) {
    return ((Resource) resource).isNew();
  }

  private boolean isSetRevisionId(com.ibm.team.jfs.sdk.storage.IResource resource) {
    return ((Resource) resource).isSetRevisionId();
  }

  private boolean isStorageAreaWithHistory(String storageAreaUri) {
    return ((IHttpIndexingService) getService(IHttpIndexingService.class)).getIndexingContext()
        .isHistoryEnabled(storageAreaUri);
  }

  /**
   * A change id is only a fresh UUID string; this method stores nothing.
   */
  public String newChange() {
    return UUID.generate().getUuidValue();
  }

  /**
   * Builds an unsaved wrapper whose URI joins the storage area name and the resource name,
   * generating a UUID name when none is given. The storage area name is mandatory, and a given
   * name must pass ResourceUtil.isValidName.
   */
  public com.ibm.team.jfs.sdk.storage.IResource newResource(String storageAreaName, String name) {
    if (storageAreaName == null) {
      throw new IllegalArgumentException(Messages.getClientString("StorageService.StorageAreaNameMustNotBeNull")); //$NON-NLS-1$
    }
    if (name != null && !ResourceUtil.isValidName(name)) {
      throw new IllegalArgumentException(
          NLS.bind(Messages.getClientString("StorageService.InvalidResourceName"), name)); //$NON-NLS-1$
    }
    com.ibm.team.jfs.resource.internal.Resource resourceItem = (com.ibm.team.jfs.resource.internal.Resource) resourceService
        .createDefaultResource();
    resourceItem.setUri(ResourceUtil.getResourceURI(storageAreaName, name == null ? generateName() : name));
    return new Resource(resourceItem, true, this);
  }

  /**
   * Same as newResource for storage areas, whose URI has no parent area.
   */
  public IStorageArea newStorageArea(String name) {
    if (name != null && !ResourceUtil.isValidName(name)) {
      throw new IllegalArgumentException(
          NLS.bind(Messages.getClientString("StorageService.InvalidStorageAreaName"), name)); //$NON-NLS-1$
    }
    com.ibm.team.jfs.resource.internal.Resource storageAreaItem = (com.ibm.team.jfs.resource.internal.Resource) resourceService
        .createDefaultApplicationStorageArea();
    storageAreaItem.setUri(ResourceUtil.getResourceURI(null, name == null ? generateName() : name));
    return new StorageArea(storageAreaItem, true, this);
  }

  /**
   * Missing content is reported as a concurrent modification; other failures become server errors
   * with separate messages for repository and I/O failures.
   */
  public InputStream retrieveContent(IContent itemContent) throws ConcurrentModificationException {
    try {
      return resourceService.retrieveContent(itemContent, null);
    } catch (ContentNotFound e) {
      throw new ConcurrentModificationException();
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(Messages.getClientString("StorageService.ErrorWhileRetreivingContent"), e); //$NON-NLS-1$
    } catch (IOException e) {
      throw new InternalServerErrorException(Messages.getClientString("StorageService.ErrorWhileRetreivingContent2"), e); //$NON-NLS-1$
    }
  }

  /**
   * Runs the write through the transaction service. When a notification id is given, a change is
   * started on the current consumer's notifier before the transaction and filled with the
   * resulting resource state after it; it is ended in finally. failed is cleared only after
   * success, so an exception leaves it as start set it. A JfsException or JfsRuntimeException
   * wrapped by the transaction is rethrown as is.
   */
  private IResourceHandle runWriteTransaction(ResourceWriteTransaction writeTransaction, String resourceNotificationId)
      throws JfsException, TeamRepositoryException {
    ChangeNotifier changeNotifier = null;
    IHttpIndexingService.ResourceChange change = null;
    try {
      if (resourceNotificationId != null) {
        changeNotifier = getChangeNotifier(getAuthorizationKey());
        change = changeNotifier.start(resourceNotificationId);
      }
      IResourceHandle handle = (IResourceHandle) getTransactionService().runInTransaction(false, writeTransaction);
      if (resourceNotificationId != null) {
        // A handle without full state is resolved to its state, so the notification carries the
        // complete resource.
        if (handle.hasFullState()) {
          change.setResource((IResource) handle);
        } else {
          change.setResource(resourceService.basicFetchState(handle));
        }
        change.failed = false;
      }
      return handle;
    } catch (TeamRepositoryException e) {
      // if the transaction failed, we may be able to rethrow a JfsException
      Throwable cause = e.getCause();
      if (cause instanceof JfsException) {
        throw (JfsException) cause;
      }
      if (cause instanceof JfsRuntimeException) {
        throw (JfsRuntimeException) cause;
      }
      throw e;
    } finally {
      if (resourceNotificationId != null) {
        changeNotifier.end(change);
      }
    }
  }

  /**
   * Saves, then adds the resource's URL to the current VVC configuration when a mapping and a
   * configuration exist; time is recorded only on success.
   */
  public void save(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
    long start = System.currentTimeMillis();
    save(resource, false);
    String configurationId;
    if (vvcMapping != null && (configurationId = getCurrentConfiguration()) != null) {
      String storageURL = completeStorageURI(resource.getUri());
      List<String> addedURLs = Arrays.asList(new String[] { storageURL });
      updateConfiguration(configurationId, addedURLs, null);
    }
    counterService.updateCounter(saveCounter, System.currentTimeMillis() - start);
  }

  /**
   * Reads the configuration bound to the current request context; null means none, which makes
   * callers skip VVC updates.
   */
  String getCurrentConfiguration() {
    IConfiguration configuration = TeamServiceContext.getCurrent().getConfiguration();
    if (configuration == null) {
      return null;
    }
    return ((Configuration) configuration).getId();
  }

  /**
   * Translates storage URLs into concept and version entries through the mapping and applies them
   * to the configuration. Only workspace configurations are updated; change set configurations and
   * workspaces that cannot be found are left as they are. Removed entries are passed by concept
   * key only.
   */
  void updateConfiguration(String configurationId, List<String> addedURLs, List<String> removedURLs) {
    Map<String, IVVCConfigurationCacheService.VersionAndStorage> addedConceptAndVersionURLS =
        addedURLs == null ? null : vvcMapping.getConceptAndVersionURIs(configurationId, addedURLs);
    Collection<String> removedConcepts;
    if (removedURLs == null) {
      removedConcepts = null;
    } else {
      Map<String, IVVCConfigurationCacheService.VersionAndStorage> removedConceptAndVersionURLS =
          vvcMapping.getConceptAndVersionURIs(configurationId, removedURLs);
      removedConcepts = removedConceptAndVersionURLS.keySet();
    }
    if (addedConceptAndVersionURLS != null || removedURLs != null) {
      try {
        String configType = vvcConfigCacheService.getConfigurationType(configurationId);
        if (configType.equals(IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE)) {
          IWorkspace workspace = vvcConfigManagerService.getWorkspace(configurationId);
          if (workspace != null) {
            vvcConfigManagerService.updateWorkspace(workspace, null, addedConceptAndVersionURLS, removedConcepts);
          }
        } else if (configType.equals(IVVCConfigurationCacheService.CONFIG_TYPE_CHANGE_SET)) {
          // Change sets are not updated
        }
      } catch (TeamRepositoryException e) {
        throw new InternalServerErrorException(e.getMessage(), e);
      }
    }
  }

  /**
   * Takes the retrying path when the wrapper ignores state and the strict path otherwise.
   */
  protected IResourceHandle save(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
    assertNotNull(resource);
    if (isIgoringState(resource)) {
      return saveWithNoStateCheck(resource, batch);
    }
    return saveWithStateCheck(resource, batch);
  }

  /**
   * Stores the wrapper's content and returns the content handle. A negative length means unknown:
   * the content is first copied into temporary cached content to measure it, and that copy is
   * stored instead. cacheContent=true is used by create, which clears that cache in its own
   * finally.
   */
  private IContent saveContent(com.ibm.team.jfs.sdk.storage.IResource resource, boolean cacheContent)
      throws JfsException, TeamRepositoryException {
    CachedContent cachedContent = null;
    InputStream content = new CounterInputStream(resource.getContent(), counterService);
    try {
      long contentLength = resource.getContentLength();
      if (contentLength < 0) {
        // Unknown length: store content in a temporary cached content to compute its length
        cachedContent = cachedContentService.createCachedContent(-1);
        OutputStream cachedContentOutputStream = cachedContent.getOutputStream();
        try {
          // Copies one byte at a time; both streams are closed in finally even if copying fails.
          for (int b = content.read(); b != -1; b = content.read()) {
            cachedContentOutputStream.write(b);
          }
        } finally {
          content.close();
          cachedContentOutputStream.close();
        }
        contentLength = cachedContent.getLength();
        content = cachedContent.getInputStream();
      }

      // cache the content only when requested
      return cacheContent
          ? resourceService.saveAndCacheContent(resource.getContentType(), resource.getCharacterEncoding(), content, contentLength)
          : resourceService.saveContent(resource.getContentType(), resource.getCharacterEncoding(), content, contentLength, null);
    } catch (IOException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    } finally {
      // The temporary copy is expired after the save, whether the save succeeded or not.
      if (cachedContent != null) {
        cachedContent.expired();
      }
    }
  }

  /**
   * Prepares a create outside the transaction. It resolves and checks the storage area, validates
   * content and context, checks import or sync preconditions, and fails fast with
   * ConcurrentCreationException when a live item already sits at the URI. The write runs in the
   * overload below, inside a transaction notified as "ADDED <uri>" unless importing or batching.
   */
  private IResourceHandle saveCreate(final com.ibm.team.jfs.sdk.storage.IResource resource, final boolean importMode,
      final boolean batch) throws JfsException {
    try {
      IResource internalItem = getInternalItem(resource);

      if (!(resource instanceof IStorageArea)) {
        // The storage area URI is the resource URI without its last segment, e.g.
        // "storage/sa/doc1" gives "storage/sa".
        int i = resource.getUri().lastIndexOf("/"); //$NON-NLS-1$
        String storageAreaUri = resource.getUri().substring(0, i);

        // Fail without persisting the resource if the storage area is not available
        IResource storageArea = resourceService.getResourceByUri(storageAreaUri, null);
        checkStorageAreaAvailability(storageArea);

        // Set the storage area
        ((com.ibm.team.jfs.resource.internal.Resource) internalItem).setStorageArea(storageArea);
      }

      // Perform validation
      validateContent(resource);
      validateContext(resource);

      final boolean isSyncMode = ((Resource) resource).isSyncMode();
      if (importMode) {
        checkCreatePreconditionsInImportMode(resource);
      } else if (isSyncMode) {
        checkCreatePreconditionsInSyncMode(resource);
      }

      // An archived item at the same URI is allowed; the create then revives it or replaces it.
      final IResource currentItem = getCurrentItem(internalItem);
      if (currentItem != null && !currentItem.isArchived()) {
        // The item exists and is not archived => concurrent creation.
        throw new ConcurrentCreationException();
      }
      IResourceHandle result = null;
      try {
        String resourceNotificationId = null;
        if (!importMode && !batch) {
          resourceNotificationId = new StringBuilder("ADDED ").append(resource.getUri()).toString(); //$NON-NLS-1$
        }
        final com.ibm.team.jfs.sdk.storage.IResource rsc = resource;
        result = runWriteTransaction(new ResourceWriteTransaction() {
          public IResourceHandle runWithResult() throws JfsException, TeamRepositoryException {
            return saveCreate(rsc, currentItem, importMode, isSyncMode, batch);
          }

        }, resourceNotificationId);
      } finally {
        if (result != null) {
          if (!batch) {
            Resource rsc = (Resource) resource;
            rsc.setItem(result, false);
          }
        }
      }
      return result;
    } catch (PermissionDeniedException e) {
      throw new ForbiddenException(Messages.getClientString("StorageService.UserNotAuthorizedToGetResource2"), e); //$NON-NLS-1$
    } catch (LicenseNotGrantedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  /**
   * Writes the new item inside the transaction. If an archived item exists at the URI and keeps
   * history, that item is unarchived and reused so the new state continues its history; otherwise
   * the caller's working copy is stored. The mode then selects an import with write access, a sync
   * import, a plain new save, or a no-history save that first deletes the archived item.
   */
  IResourceHandle saveCreate(com.ibm.team.jfs.sdk.storage.IResource resource, IResource currentItem, boolean importMode,
      boolean isSyncMode, boolean batch) throws JfsException, TeamRepositoryException {
    IResource internalItem = getInternalItem(resource);
    IContent content = saveContent(resource, true);
    try {
      IResourceHandle result = null;
      IResource item = null;
      if (currentItem != null && historyEnabled(currentItem)) {
        // We are creating a former deleted item
        item = resourceService.unarchiveResource(currentItem);
        ResourceUtil.setChangeId(item, ResourceUtil.getChangeId(internalItem));
      } else {
        item = internalItem;
      }
      if (resource instanceof IStorageArea) {
        ApplicationStorageArea storageAreaItem = (ApplicationStorageArea) item;
        // OAuth Credentials Auth Key
        String key = storageAreaItem.getAuthKey() != null ? storageAreaItem.getAuthKey() : getAuthorizationKey();
        if (key == null) {
          throw new PermissionDeniedException(Messages.getClientString("StorageService.NoAutorizationKeyWasSpecified")); //$NON-NLS-1$
        }
        storageAreaItem.setAuthKey(key);
      }
      item.setContent(content);
      item.setContentType(resource.getContentType());
      item.setUri(resource.getUri());
      item.setArchived(false);
      if (importMode) {
        setCreateResourcePropertiesInImportMode(item, resource);
      } else if (isSyncMode) {
        setCreateResourcePropertiesInSynMode(item, resource);
      } else {
        setCreatorProperties(item);
      }
      setContext(item, internalItem);

      if (importMode) {
        Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
        try {
          // Import the new resource
          ((com.ibm.team.jfs.resource.internal.Resource) item).setWorkingCopy(false);
          result = resourceService.importResource(item, item, true);
        } finally {
          ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldState);
        }
      } else if (isSyncMode) {
        // Import the new resource
        ((com.ibm.team.jfs.resource.internal.Resource) item).setWorkingCopy(false);
        result = resourceService.importResource(item, item, true);
      } else if (historyEnabled(item)) {
        result = resourceService.saveNewResource(item, batch);
      } else {
        // Checked again inside the transaction, since another create may have happened after the
        // pre-check in the caller.
        if (currentItem != null) {
          if (!currentItem.isArchived()) {
            throw new ConcurrentCreationException();
          }
          // The item was archived, delete it for real.
          try {
            resourceService.deleteResource(currentItem, false);
          } catch (ItemNotFoundException e) {
            // Already deleted
          }
        }
        result = resourceService.saveNewResource(item, batch);
      }
      return result;
    } finally {
      // The content cache filled by saveContent(resource, true) is cleared however the create
      // ends.
      resourceService.clearContentCache(content.getContentId().getUuidValue());
    }
  }

  /**
   * Save an update of an existing resource. If <code>isArchived</code> is true, the updated resource is marked as archived.
   *
   * @throws JfsException
   */
  private IResourceHandle saveUpdate(com.ibm.team.jfs.sdk.storage.IResource resource, boolean isArchived,
      boolean importMode, boolean batch) throws JfsException {
    // The update is made against the state the wrapper was loaded from; an unavailable original
    // ends the call with the availability exception. Notifications read "CHANGED <uri>" and are
    // skipped in import mode and in batches.
    try {
      IResource item = ((Resource) resource).getOriginalItem();
      checkItemAvailability(item, importMode);
      if (item == null) {
        return null;
      }

      IResourceHandle result = null;

      final com.ibm.team.jfs.sdk.storage.IResource rsc = resource;
      final IResource originalItem = item;

      try {
        String resourceNotificationId = null;
        if (!importMode && !batch) {
          resourceNotificationId = new StringBuilder("CHANGED ").append(resource.getUri()).toString(); //$NON-NLS-1$
        }
        result = runWriteTransaction(new ResourceWriteTransaction() {
          public IResourceHandle runWithResult() throws TeamRepositoryException, JfsException {
            return saveUpdate(rsc, originalItem, isArchived, importMode, batch);
          }
        }, resourceNotificationId);
      } catch (ConcurrentModificationException e) {
        // Check the state of storage area if not updating a storage area
        if (!(resource instanceof IStorageArea)) {
          // As in deleteResource, a conflict is first checked against the storage area, so a
          // deleted area is reported as such.
          checkStorageAreaAvailability(resource.getStorageAreaName(), resource.getChange());
        }
        throw e;
      } finally {
        if (result != null) {
          if (!batch) {
            Resource rsc2 = (Resource) resource;
            rsc2.setItem(result, false);
          }
        }
      }
      return result;
    } catch (PermissionDeniedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (LicenseNotGrantedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  /**
   * Builds the new state on a working copy and stores it inside the transaction. The working copy
   * comes from the original when history is kept or in no-history import mode. In normal
   * no-history mode it is a fresh item with the same URI and area, which
   * saveWorkingCopyInNoHistoryMode swaps in for the original. Context and change id come from the
   * caller's item, and isArchived=true turns the update into a delete.
   */
  IResourceHandle saveUpdate(com.ibm.team.jfs.sdk.storage.IResource resource, IResource originalItem, boolean isArchived,
      boolean importMode, boolean batch) throws TeamRepositoryException, JfsException {
    IResourceHandle result = null;
    // Perform validation
    validateContent(resource);

    boolean syncMode = ((Resource) resource).isSyncMode();
    if (importMode) {
      checkUpdatePreconditionsInImportMode(resource);
    } else if (syncMode) {
      checkUpdatePreconditionsInSyncMode(resource, originalItem);
    }

    IResource internalItem = getInternalItem(resource);
    boolean withHistory = historyEnabled(internalItem);

    IResource workingCopy = null;
    // A revision id counts only when the caller explicitly set one.
    String revisionId = isSetRevisionId(resource) ? resource.getRevisionId() : null;

    if (withHistory) {
      workingCopy = (IResource) originalItem.getWorkingCopy();
    } else if (importMode) {
      // In no history import mode, keep the original state id
      revisionId = ((com.ibm.team.jfs.resource.internal.Resource) originalItem).getStateId().getUuidValue();
      workingCopy = (IResource) originalItem.getWorkingCopy();
    } else {
      // In no history mode, create a new one
      workingCopy = resourceService.createResource();
      workingCopy.setUri(originalItem.getUri());
      workingCopy.setArchived(false);
      ((com.ibm.team.jfs.resource.internal.Resource) workingCopy).setStorageArea(originalItem.getStorageArea());
    }

    workingCopy.setContentType(resource.getContentType());
    if (isArchived) {
      workingCopy.setArchived(true);
    }
    setContext(workingCopy, internalItem);
    ResourceUtil.setChangeId(workingCopy, ResourceUtil.getChangeId(internalItem));

    if (importMode) {
      // In import mode, allow the write access and set modifier/time from input
      Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
      try {
        setUpdateResourcePropertiesInImportMode(resource, workingCopy);
        // Without a revision id, a new state with new content is imported after the original. With
        // one, the original state is overwritten in place and its content updated under the
        // existing content id.
        if (revisionId == null) {
          // Set the predecessor and the new content, then import the resource.
          com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) workingCopy;
          resourceImpl.setPredecessor(resourceImpl.getWorkingCopyPredecessor());
          resourceImpl.setWorkingCopy(false);
          IContent content = saveContent(resource, false);
          workingCopy.setContent(content);
          result = resourceService.importResource(workingCopy, originalItem, false);
        } else {
          com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) workingCopy;
          resourceImpl.setPredecessor(((com.ibm.team.jfs.resource.internal.Resource) originalItem).getPredecessor());
          IContent content = updateContent(resource);
          workingCopy.setContent(content);
          result = resourceService.updateResource(originalItem, originalItem, workingCopy);
        }
      } finally {
        ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldState);
      }
    } else {
      IContent content = saveContent(resource, false);
      workingCopy.setContent(content);

      if (syncMode) {
        setUpdateResourcePropertiesInSyncMode(resource, workingCopy);
        ((com.ibm.team.jfs.resource.internal.Resource) workingCopy).setWorkingCopy(false);
        result = resourceService.importResource(workingCopy, originalItem, false);
      } else if (withHistory) {
        result = resourceService.saveResource(workingCopy, batch);
      } else {
        // In no history mode handle the working copy in a specific way.
        try {
          result = saveWorkingCopyInNoHistoryMode(workingCopy, originalItem, batch);
        } catch (LicenseNotGrantedException e) {
          throw new ForbiddenException(e.getMessage(), e);
        } catch (TeamRepositoryException e) {
          // A JfsException wrapped by the backend is rethrown unchanged, so callers get its
          // specific type.
          if (e.getCause() != null && e.getCause() instanceof JfsException) {
            throw (JfsException) e.getCause();
          } else {
            throw new InternalServerErrorException(e.getMessage(), e);
          }
        }
      }
    }
    return result;
  }

  /**
   * Saves regardless of which state the caller loaded: the latest state is fetched, the caller's
   * content fields are copied onto it, and that is saved. When nothing is stored, whether not
   * found or gone, a new wrapper is created as given; an existing wrapper whose item vanished
   * rethrows.
   */
  private IResourceHandle saveWithNoStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
    try {
      // If the resource exists, fetch the last one and update it
      com.ibm.team.jfs.sdk.storage.IResource lastStateStorable = fetch(resource);
      copyContenValues(resource, lastStateStorable);
      return saveWithStateCheck(lastStateStorable, batch);
    } catch (ResourceNotFoundException e) {
      // In case it is new, just save it
      if (isNew(resource)) {
        return saveWithStateCheck(resource, batch);
      } else {
        throw e;
      }
    } catch (ResourceGoneException e) {
      if (isNew(resource)) {
        return saveWithStateCheck(resource, batch);
      } else {
        throw e;
      }
    }
  }

  /**
   * Checks write permission and the public URL, then creates when the wrapper is new and updates
   * otherwise.
   */
  private IResourceHandle saveWithStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
    try {
      boolean importMode = checkWritePermision();

      // Check that the public URL is set
      ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));

      // Verify whether the requested resource is created new or an existing one is updated
      if (isNew(resource)) {
        return saveCreate(resource, importMode, batch);
      } else {
        return saveUpdate(resource, false, importMode, batch);
      }
    } catch (LicenseNotGrantedException e) {
      throw new ForbiddenException(e.getMessage(), e);
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
  }

  /**
   * Replaces a stored item without keeping history. The new item inherits creator and creation
   * time, the original is deleted, and the new one is saved, both from within the caller's write
   * transaction. A missing original and a repository failure on save are both reported as
   * ConcurrentModificationException.
   */
  private IResourceHandle saveWorkingCopyInNoHistoryMode(IResource workingCopy, IResource original, boolean batch)
      throws ConcurrentModificationException, TeamRepositoryException {
    com.ibm.team.jfs.resource.internal.Resource internalResouce = (com.ibm.team.jfs.resource.internal.Resource) original;
    com.ibm.team.jfs.resource.internal.Resource internalWorkingCopy = (com.ibm.team.jfs.resource.internal.Resource) workingCopy;
    // Keep the creator and creation values of the original.
    IContributorHandle creator = internalResouce.getCreator();
    internalWorkingCopy.setCreator(creator);
    Timestamp created = internalResouce.getCreated();
    internalWorkingCopy.setCreated(created);
    // Delete the resource.
    try {
      resourceService.deleteItem(original, false);
    } catch (ItemNotFoundException e) {
      throw new ConcurrentModificationException();
    }
    // Create the new resource.
    try {
      return resourceService.saveResource(workingCopy, batch);
    } catch (InternalRepositoryException e) {
      // a failed save is reported as a concurrent modification
      throw new ConcurrentModificationException();
    }
  }

  /**
   * Copies the source's context onto the target and resolves it to an id. A null context means
   * public, and storage areas may only use the public context. A non-public context must resolve
   * or the write is forbidden. A user context is stored by UUID, so "/users/u1" becomes "/users/"
   * followed by that contributor's UUID.
   */
  private void setContext(IResource targetItem, IResource sourceItem) throws ForbiddenException {
    String contextUri = sourceItem.getContextUri();
    if (contextUri == null) {
      contextUri = "_PUBLIC_CONTEXT"; //$NON-NLS-1$
    }
    if (sourceItem.isApplicationStorageArea() && !"_PUBLIC_CONTEXT".equals(contextUri)) { //$NON-NLS-1$
      throw new ForbiddenException(Messages.getClientString("StorageService.UserNotAuthorizedInContext1")); //$NON-NLS-1$
    }

    UUID contextId;
    if ("_PUBLIC_CONTEXT".equals(contextUri)) { //$NON-NLS-1$
      contextId = IContext.PUBLIC;
    } else {
      try {
        contextId = getContextId(contextUri);
      } catch (TeamRepositoryException e) {
        throw new InternalServerErrorException(e.getMessage(), e);
      }
      if (contextId == null) {
        throw new ForbiddenException(Messages.getClientString("StorageService.UserNotAuthorizedInContext2")); //$NON-NLS-1$
      }
      if (contextUri.startsWith("/users/")) { //$NON-NLS-1$
        // always use uuid if context uri is user id
        contextUri = "/users/" + contextId.getUuidValue(); //$NON-NLS-1$
      }
    }
    targetItem.setContextUri(contextUri);
    targetItem.setContextId(contextId);
  }

  /**
   * Returns the context uri that will be used to persist the given context url. This implementation parses the given url and
   * returns the context uri relative to the public repository url or, failing that, to the Jazz Team Server url.
   * 
   * @param contextURL url of the context
   * @return the internal context uri relative to the server public url
   */
  protected String getContextRelativeURI(String contextURL) {
    // Returns a URL that matches neither the public URL nor the team server URI unchanged; a
    // matching one is cut to the local URI computed by Http.getLocalURI.
    String contextURI = contextURL;
    String repoURL = getPublicRepositoryURL();
    if (com.ibm.team.jfs.internal.http.Http.isCompleteRepoURL(repoURL, contextURI)) {
      contextURI = com.ibm.team.jfs.internal.http.Http.getLocalURI(repoURL, contextURI);
    } else {
      // check if context url belongs to the Jazz Team Server
      String jtsURI = ((IServerDescriptionService) getService(IServerDescriptionService.class)).getJazzTeamServerURI();
      if (com.ibm.team.jfs.internal.http.Http.isCompleteRepoURL(jtsURI, contextURI)) {
        contextURI = com.ibm.team.jfs.internal.http.Http.getLocalURI(jtsURI, contextURI);
      }
    }
    return contextURI;
  }

  /**
   * Converts the context URI of the wrapper's working copy to absolute form through ContextUtil,
   * passing the wrapper's modifier and this service.
   */
  protected String getAbsoluteContextUri(com.ibm.team.jfs.sdk.storage.IResource resource) {
    String internalContextUri = getInternalItem(resource).getContextUri();
    return ContextUtil.getAbsoluteContextUri(internalContextUri, resource.getModifiedBy(), this);
  }

  /**
   * The reverse direction: null and the public marker both map to the public marker; anything else
   * is made relative to the server URLs.
   */
  protected String getInternalContextUri(String absoluteContextUri) {
    if (absoluteContextUri == null || "_PUBLIC_CONTEXT".equals(absoluteContextUri)) { //$NON-NLS-1$
      return "_PUBLIC_CONTEXT"; //$NON-NLS-1$
    }
    return getContextRelativeURI(absoluteContextUri);
  }

  /**
   * Set up creation property values in the item in import mode.
   */
  private void setCreateResourcePropertiesInImportMode(IResource item, com.ibm.team.jfs.sdk.storage.IResource resource) {
    // Modifier and modified time are set equal to creator and creation time, matching the import
    // preconditions. A supplied revision id becomes the state id; otherwise a new UUID is
    // generated.
    com.ibm.team.jfs.resource.internal.Resource itemImpl = (com.ibm.team.jfs.resource.internal.Resource) item;
    itemImpl.setCreator(resource.getCreator());
    itemImpl.setCreated(convertToTimestamp(resource.getCreated()));
    itemImpl.setModifiedBy(itemImpl.getCreator());
    itemImpl.setModified(itemImpl.getCreated());
    String revisionId = resource.getRevisionId();
    if (revisionId != null) {
      itemImpl.setStateId(UUID.valueOf(revisionId));
    } else {
      itemImpl.setStateId(UUID.generate());
    }
  }

  /**
   * Like the import variant, except that the creation time is server time rather than a
   * caller-supplied time.
   */
  private void setCreateResourcePropertiesInSynMode(IResource item, com.ibm.team.jfs.sdk.storage.IResource resource) {
    com.ibm.team.jfs.resource.internal.Resource itemImpl = (com.ibm.team.jfs.resource.internal.Resource) item;
    itemImpl.setCreator(resource.getCreator());
    itemImpl.setCreated(new Timestamp(currentTimeMillis()));
    itemImpl.setModifiedBy(itemImpl.getCreator());
    itemImpl.setModified(itemImpl.getCreated());
    String revisionId = resource.getRevisionId();
    if (revisionId != null) {
      itemImpl.setStateId(UUID.valueOf(revisionId));
    } else {
      itemImpl.setStateId(UUID.generate());
    }
  }

  /**
   * The creator is the authenticated user, and the creation time is cleared.
   */
  private void setCreatorProperties(IResource item) {
    com.ibm.team.jfs.resource.internal.Resource itemImpl = (com.ibm.team.jfs.resource.internal.Resource) item;
    itemImpl.setCreator(getAuthenticatedContributor());
    itemImpl.setCreated(null);
  }

  /**
   * Set the modification properties in the working copy in import mode.
   */
  private void setUpdateResourcePropertiesInImportMode(com.ibm.team.jfs.sdk.storage.IResource resource2, IResource resource) {
    // The revision id becomes the state id only when explicitly set and non-null; otherwise each
    // update gets a fresh state id.
    com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) resource;
    resourceImpl.setModifiedBy(resource2.getModifiedBy());
    resourceImpl.setModified(convertToTimestamp(resource2.getModified()));
    String revisionId = resource2.getRevisionId();
    if (!isSetRevisionId(resource2) || revisionId == null) {
      ((com.ibm.team.jfs.resource.internal.Resource) resource).setStateId(UUID.generate());
    } else {
      resourceImpl.setStateId(UUID.valueOf(revisionId));
    }
  }

  /**
   * Sync updates stamp server time and link the new state to the working copy's predecessor.
   */
  private void setUpdateResourcePropertiesInSyncMode(com.ibm.team.jfs.sdk.storage.IResource resource2, IResource resource) {
    com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) resource;
    resourceImpl.setModifiedBy(resource2.getModifiedBy());
    resourceImpl.setModified(new Timestamp(currentTimeMillis()));
    String revisionId = resource2.getRevisionId();
    if (!isSetRevisionId(resource2) || revisionId == null) {
      ((com.ibm.team.jfs.resource.internal.Resource) resource).setStateId(UUID.generate());
    } else {
      resourceImpl.setStateId(UUID.valueOf(revisionId));
    }
    resourceImpl.setArchived(resourceImpl.isArchived());
    resourceImpl.setPredecessor(resourceImpl.getWorkingCopyPredecessor());
  }

  /**
   * Installing a mapping enables the VVC configuration updates in save, delete, deleteHistory,
   * bulkUpdate and commitChange. The mapping is also handed to the internal VVC configuration
   * cache, and failures there surface as RuntimeException.
   */
  public void setVVCURIMapping(IVVCURIMapping mapping) {
    if (!Boolean.getBoolean(VVC_URI_MAPPING_ENABLED_PROPERTY)) {
      throw new RuntimeException("IVVCURIMapping is disabled. Enable it by setting the system property \"" //$NON-NLS-1$
          + VVC_URI_MAPPING_ENABLED_PROPERTY + "\" to true"); //$NON-NLS-1$
    }
    vvcMapping = mapping;
    try {
      internalVVCConfigCacheService.setVVCURIMapping(mapping);
    } catch (TeamRepositoryException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Update content in import mode. If there is no old content, create it new; otherwise update the existing content.
   *
   * @param resource2
   * @return the new and updated content object.
   */
  private IContent updateContent(com.ibm.team.jfs.sdk.storage.IResource resource2) throws JfsException, TeamRepositoryException {
    // Reads the content of the wrapper's working copy; reusing the old content id keeps the
    // content identity across the in-place update.
    com.ibm.team.jfs.resource.internal.Resource resource = (com.ibm.team.jfs.resource.internal.Resource) getInternalItem(resource2);

    IContent oldContent = resource.getContent();
    if (oldContent == null) {
      return saveContent(resource2, false); // no old content: save a new one
    } else {
      try { // the content is updated by using the old content's id.
        return resourceService.updateContent(oldContent.getContentId(), resource2.getContentType(),
            resource2.getCharacterEncoding(), resource2.getContent(), resource2.getContentLength(), null);
      } catch (IOException e) {
        throw new InternalServerErrorException(e.getMessage(), e);
      }
    }
  }

  private void validateContent(com.ibm.team.jfs.sdk.storage.IResource resource) throws IllegalResourceException {
    ((Resource) resource).validateContent();
  }

  /**
   * Only the create path calls this; updates copy the context through setContext without requiring
   * it here.
   */
  private void validateContext(com.ibm.team.jfs.sdk.storage.IResource resource) throws IllegalResourceException {
    // Ensure that the context was set
    if (resource.getContextUri() == null) {
      throw new IllegalResourceException(Messages.getClientString("StorageService.MissingContextURI")); //$NON-NLS-1$
    }
  }

  /**
   * Moves every storage area of a consumer to the internal consumer by rewriting each area's auth
   * key. An area's description is rewritten too when its frontside URL has a new value in the
   * mapping. The moved areas are then reindexed while the call waits for both internal agents to
   * drain, and finally the consumer's own agent is stopped and its index directory removed.
   * Progress is reported as 5 units after the rewrite and 95 at the end, out of 100.
   */
  public void moveStorageAreasToInternal(String consumerKey, Map<String, String> fronsideURLmapping, IProgressMonitor monitor) {
    if (monitor != null) {
      monitor.beginTask("", 100); //$NON-NLS-1$
    }

    IItemQuery query = Queries.getAllJFSStorageAreasQuery(consumerKey, false, true);
    try {
      List<String> storageAreaList = new ArrayList<String>();

      IItemQueryResult storageAreas = serverQueryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
      try {
        while (storageAreas.hasNext()) {
          IItemHandle storageAreaHandle = storageAreas.nextHandle();
          IApplicationStorageArea storageArea = (IApplicationStorageArea) resourceService.basicFetchResource(storageAreaHandle,
              null);
          if (storageArea == null) {
            continue;
          }
          storageAreaList.add(storageArea.getUri());
          ApplicationStorageArea workingCopy = (ApplicationStorageArea) storageArea.getWorkingCopy();
          // Set the internal consumer as authorization key
          workingCopy.setAuthKey("internal_consumer"); //$NON-NLS-1$
          // Without a mapping, only the auth key changes.
          if (fronsideURLmapping != null) {
            IContent content = workingCopy.getContent();
            InputStream inputStream = resourceService.retrieveContent(workingCopy.getContent(), null);
            try {
              StorageAreaDescription description = new StorageAreaDescription(inputStream, workingCopy.getContentType(),
                  content.getCharacterEncoding(), workingCopy.getUri(), this, false);

              // Rewrite the description only when its frontside URL is remapped
              String frontSideUrl = description.getFrontsideURL();
              String newFrontsideUrl = fronsideURLmapping.get(frontSideUrl);
              if (newFrontsideUrl != null) {
                // get indices

                IStorageArea.Indexer indexer;
                int indexScope = description.getIndexScope();
                // Scope codes map as 1 to TEXT, 2 to RDF and 3 to ALL, and anything else to NONE;
                // the system index scope below uses the same codes.
                switch (indexScope) {
                  case 1:
                    indexer = IStorageArea.Indexer.TEXT;
                    break;
                  case 2:
                    indexer = IStorageArea.Indexer.RDF;
                    break;
                  case 3:
                    indexer = IStorageArea.Indexer.ALL;
                    break;
                  default:
                    indexer = IStorageArea.Indexer.NONE;
                    break;
                }
                IStorageArea.Indexer systemIndexer;
                int systemIndexScope = description.getSystemIndexScope();
                switch (systemIndexScope) {
                  case 1:
                    systemIndexer = IStorageArea.Indexer.TEXT;
                    break;
                  case 2:
                    systemIndexer = IStorageArea.Indexer.RDF;
                    break;
                  case 3:
                    systemIndexer = IStorageArea.Indexer.ALL;
                    break;
                  default:
                    systemIndexer = IStorageArea.Indexer.NONE;
                    break;
                }
                // Only "single" and "none" are mapped; any other mode leaves historyMode null for
                // toRDFXml.
                IStorageArea.HistoryMode historyMode = null;
                String mode = description.getHistoryMode();
                if ("single".equals(mode)) { //$NON-NLS-1$
                  historyMode = IStorageArea.HistoryMode.SINGLE;
                } else if ("none".equals(mode)) { //$NON-NLS-1$
                  historyMode = IStorageArea.HistoryMode.NONE;
                }

                // Create a new content with the new information
                String newContentString = StorageArea.toRDFXml(newFrontsideUrl, indexer, historyMode, systemIndexer);
                // The new description is encoded in the old content's character encoding and
                // stored as new content.
                byte[] bytes = newContentString.getBytes(content.getCharacterEncoding());
                IContent newContent = resourceService.saveContent(workingCopy.getContentType(),
                    content.getCharacterEncoding(), new ByteArrayInputStream(bytes), bytes.length, null);
                workingCopy.setContent(newContent);
              }
            } finally {
              inputStream.close();
            }
          }
          resourceService.saveResource(workingCopy, false);
          indexingService.getIndexingContext().setStorageAreaConsumerKey(workingCopy.getUri(), "internal_consumer"); //$NON-NLS-1$
        }
      } finally {
        storageAreas.close();
      }

      if (monitor != null) {
        monitor.worked(5);
      }

      if (storageAreaList.size() > 0) {
        // Trigger a reindex task
        LiveIndexAgent internalTripleAgent = indexingService.getLiveIndexAgent(2, null);
        LiveIndexAgent internalTextAgent = indexingService.getLiveIndexAgent(1, null);
        boolean wasSuspended = false;
        try {
          if (indexingService.isSuspended()) {
            wasSuspended = true;
            // resume the agents so they process the reindex tasks
            internalTripleAgent.resume(true);
            internalTextAgent.resume(true);
          }
          int indexScope = 3;
          indexingService.reindex(indexScope, false, storageAreaList.toArray(new String[storageAreaList.size()]));

          // Polls once a second until each agent has no pending tasks; interrupts are ignored, so
          // the call blocks until the queues are empty.
          while (internalTripleAgent.pendingTasksCount() > 0) {
            try {
              Thread.sleep(1000); // wait until the tasks finish.
            } catch (InterruptedException ie) {/* */}
          }

          while (internalTextAgent.pendingTasksCount() > 0) {
            try {
              Thread.sleep(1000); // wait until the tasks finish.
            } catch (InterruptedException ie) {/* */}
          }
        } finally {
          if (wasSuspended) {
            internalTripleAgent.suspend(); // suspend again
            internalTextAgent.suspend(); // suspend again
          }
        }
      }

      // Stop the consumer's agent and remove its index
      indexingService.stopAgent(consumerKey);
      // The consumer's index directory, if present, is deleted recursively, including the root
      // itself.
      String consumerIndexRoot = indexingService.getConsumerIndexRoot(consumerKey);
      File file = new File(consumerIndexRoot);
      if (file.exists()) {
        emptyDir(file);
      }
    } catch (TeamRepositoryException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    } catch (ConcurrentModificationException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    } catch (IOException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    } catch (IllegalResourceException e) {
      throw new InternalServerErrorException(e.getMessage(), e);
    }
    // Reached only when no exception escaped, so a failed move leaves the monitor unfinished.
    if (monitor != null) {
      monitor.worked(95);
      monitor.done();
    }
  }

  /**
   * Deletes depth first: listFiles returns null for a plain file, which is then deleted directly,
   * and directories are emptied before they are deleted.
   */
  private void emptyDir(File dir) {
    File[] content = dir.listFiles();
    if (content != null) {
      for (File file : content) {
        emptyDir(file);
      }
    }
    dir.delete();
  }

  /**
   * Pairs a data query with its parameters for findStorageAreaOrResources.
   */
  public class IteratorData {
    public IDataQuery dataQuery = null;
    public Object[] queryParameters = null;
  }
}
