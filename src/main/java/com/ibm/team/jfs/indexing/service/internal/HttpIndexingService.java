package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.indexing.service.ChangeNotifier;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFUtil;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.TextIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.TripleIndexAgent;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The indexing of the file storage. Index agents are made per index type and consumer on first
 * use, with their indexes in the folder jfs-indexes/&lt;consumer&gt; of the data directory.
 */
public class HttpIndexingService extends AbstractService implements IHttpIndexingService, StorageAreaDescription.Context {

  private final IndexingContext indexingContext = new IndexingContext(this);
  /**
   * Agents are keyed "<index type>/<consumer key>", e.g. "2/k". Text (1) and triple (2) agents are
   * always under the internal consumer's key.
   */
  private final Map<String, LiveIndexAgent> agents = new ConcurrentHashMap<String, LiveIndexAgent>();
  private final PooledXmlReader readerPool = RDFUtil.createReaderPool();
  private final IndexerRegistry indexerRegistry = new IndexerRegistry();
  /**
   * The progress of the running index backups, by backup id.
   */
  public final Map<String, Long> backupIndexProgressMap = new ConcurrentHashMap<String, Long>();

  @Override
  protected void deactivate() {
    // Every agent is stopped before the map is emptied, so none is left running where it can no
    // longer be reached.
    for (LiveIndexAgent agent : agents.values()) {
      agent.stop();
    }
    agents.clear();
    super.deactivate();
  }

  public IResourceServiceInternal getResourceService() {
    return getService(IResourceServiceInternal.class);
  }

  public PooledXmlReader getReaderPool() {
    return readerPool;
  }

  public ChangeNotifier changeNotifier(String consumerKey) {
    return new ChangeNotifier(this, consumerKey);
  }

  public IndexingContext getIndexingContext() {
    return indexingContext;
  }

  /**
   * A change that succeeded: a storage area's description is read again, and the change goes to
   * the agents of the consumer that owns the area, as far as its index scope reaches.
   */
  public void changed(String consumerKey, ResourceChange change) {
    IResource resource = change.getResource();
    String storageAreaUri;
    // The area's description is read again first, so a new index scope already applies to this
    // change.
    if (resource.isApplicationStorageArea()) {
      indexingContext.storageAreaChanged(resource);
      storageAreaUri = resource.getUri();
    } else {
      String areaName = ResourceUtil.getStorageAreaName(resource.getUri());
      // A URI outside any storage area has no scope or owner, so its change is not indexed.
      if (areaName == null) {
        return;
      }
      storageAreaUri = ResourceUtil.getResourceURI(null, areaName);
    }
    // Scope bits: 1 text, 2 triple. Scope 3 sends the change to both agents, scope 0 to none.
    int scope = indexingContext.getIndexScope(storageAreaUri);
    // The area's owner comes before the notifier's consumer; that consumer is used only when the
    // owner is unknown.
    String owner = indexingContext.getStorageAreaConsumerKey(storageAreaUri);
    for (int type : new int[] { TEXT_INDEX, TRIPLE_INDEX }) {
      if ((scope & type) != 0) {
        getLiveIndexAgent(type, owner != null ? owner : consumerKey).addTask(change);
      }
    }
  }

  /**
   * The agent of an index type for a consumer; the triple and text indexes are the server's own,
   * one for all consumers.
   */
  public synchronized LiveIndexAgent getLiveIndexAgent(int indexType, String consumerKey) {
    // Text and triple agents, and every null consumer, map to the internal consumer, so one agent
    // of each type serves all consumers.
    String key = consumerKey == null || indexType == TRIPLE_INDEX || indexType == TEXT_INDEX ? JFSConstants.INTERNAL_CONSUMER : consumerKey;
    // Made on first use only; synchronized keeps two callers from making two agents for one key.
    if (indexType == TEXT_INDEX && !agents.containsKey(indexType + "/" + key)) { //$NON-NLS-1$
      agents.put(indexType + "/" + key, new TextIndexAgent(this, "text live", TextIndexAgent.LIVE_FOLDER, false)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if (indexType == TRIPLE_INDEX && !agents.containsKey(indexType + "/" + key)) { //$NON-NLS-1$
      agents.put(indexType + "/" + key, new TripleIndexAgent(this, TripleIndexAgent.INDEXER_TYPE, getConsumerIndexRoot(key), false, key)); //$NON-NLS-1$
    }
    LiveIndexAgent agent = agents.get(indexType + "/" + key); //$NON-NLS-1$
    // Other index types get a plain live agent per consumer.
    if (agent == null) {
      agent = new LiveIndexAgent(this, (indexType == TEXT_INDEX ? "text live " : "triple live ") + key, false, key); //$NON-NLS-1$ //$NON-NLS-2$
      agents.put(indexType + "/" + key, agent); //$NON-NLS-1$
    }
    return agent;
  }

  /**
   * Whether an agent is suspended.
   */
  public boolean isSuspended() {
    // False when no agent exists.
    for (LiveIndexAgent agent : agents.values()) {
      if (agent.isSuspended()) {
        return true;
      }
    }
    return false;
  }

  public void reindex(int indexScope, boolean force, String[] storageAreaUris) {
    for (String storageAreaUri : storageAreaUris) {
      // An area with no known owner gives null, which maps to the internal consumer.
      String owner = indexingContext.getStorageAreaConsumerKey(storageAreaUri);
      for (int type : new int[] { TEXT_INDEX, TRIPLE_INDEX }) {
        if ((indexScope & type) != 0) {
          getLiveIndexAgent(type, owner).addTask(storageAreaUri);
        }
      }
    }
  }

  public synchronized void stopAgent(String consumerKey) {
    // The explicit iterator lets entries be removed while the map is walked.
    for (Iterator<Map.Entry<String, LiveIndexAgent>> entries = agents.entrySet().iterator(); entries.hasNext();) {
      Map.Entry<String, LiveIndexAgent> entry = entries.next();
      // Matches by key suffix, so stopping the internal consumer stops the shared text and triple
      // agents.
      if (entry.getKey().endsWith("/" + consumerKey)) { //$NON-NLS-1$
        entry.getValue().stop();
        entries.remove();
      }
    }
  }

  public String getConsumerIndexRoot(String consumerKey) {
    // E.g. consumer k gives <data directory>/jfs-indexes/k.
    return new File(new File(RepositoryServiceProperties.getDataDirectory(), "jfs-indexes"), consumerKey).getPath(); //$NON-NLS-1$
  }

  public boolean isFrontingApp() {
    // Always false: this server fronts no application.
    return false;
  }

  public IndexerRegistry getIndexerRegistry() {
    return indexerRegistry;
  }

  /**
   * The triples a bulk of index operations may hold (setting <code>rdf.maxBulkTripleSize</code>).
   */
  public long getMaxRdfBulkTripleSize() {
    return getLongConfigProperty("rdf.maxBulkTripleSize"); //$NON-NLS-1$
  }

  /**
   * The triples a bulk of a reindex may hold (setting <code>rdf.maxBulkReindexTripleSize</code>).
   */
  public long getMaxRdfBulkReindexTripleSize() {
    return getLongConfigProperty("rdf.maxBulkReindexTripleSize"); //$NON-NLS-1$
  }

  /**
   * What the indexes are qualified by: the public URL of the repository.
   */
  public StringBuilder getRepositoryQualificationBuilder() {
    return new StringBuilder(getPublicRepositoryURL());
  }
}
