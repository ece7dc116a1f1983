/*
 * Keeps a list of TDB datasets addressed by their position, each live index registered together
 * with its history index at the next position, so registerIndex hands out even numbers and the
 * history index sits at number + 1. Datasets are opened lazily: every read, write or provider
 * lookup goes through connect, and disconnect closes a dataset until the next access reopens it.
 * Writes run through write, which wraps a Write callback in one TDB write transaction, and reads
 * run in read transactions. The INFO subject of each default graph carries the repository root and
 * the last processed position, while resources live in named graphs. Upkeep and backup methods
 * work on the index folder's files or do no work.
 */
package com.ibm.team.jfs.rdf.internal.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.jfs.rdf.api.IRDFService;
import com.ibm.team.jfs.rdf.api.IndexOperation;
import com.ibm.team.jfs.rdf.internal.jena.provider.JenaProviderFactory;
import com.ibm.team.jfs.rdf.internal.jena.provider.JenaSimplifiedQueryMonitor;
import com.ibm.team.jfs.rdf.internal.jena.provider.JenaTDBProvider;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The triple store on Jena TDB: an index is a TDB dataset in a folder of the consumer's index
 * root (jfs-rdfindex for a live index, jfs-rdfhistory for the history index numbered after it),
 * a resource a named graph. The default graph keeps what the index knows of itself: the
 * repository it indexes and its last processed position. Settings: <code>warningTimeout</code>
 * and <code>hardTimeout</code> (milliseconds a query runs before it is logged, and aborted;
 * negative for never).
 */
public class JenaRdfService extends AbstractService implements IRDFService {

  /**
   * Shared by every instance of the service and handed out through the static getter.
   */
  private static final JenaProviderFactory PROVIDER_FACTORY = new JenaProviderFactory();
  /**
   * The subject in each default graph that holds the index's own facts: registerIndex writes the
   * repository root under it, persist writes the position, and the find methods read them back.
   */
  private static final String INFO = "urn:jfs:index"; //$NON-NLS-1$

  /**
   * Per-number state; dataset and provider are null while disconnected and are set and cleared
   * together by connect and disconnect.
   */
  private static class Index {
    final String name;
    final File folder;
    Dataset dataset;
    JenaTDBProvider provider;
    boolean forcedCannotConnect;

    Index(String name, File folder) {
      this.name = name;
      this.folder = folder;
    }
  }

  /**
   * A position in this list is the index number every method takes; entries are only appended, so
   * numbers stay stable, and an unregistered number makes index() throw IndexOutOfBoundsException.
   */
  private final List<Index> indexes = new ArrayList<Index>();
  /**
   * Set in activate and used by connect for each index's monitor, so no index can be opened before
   * activation.
   */
  private JenaSimplifiedQueryMonitor queryMonitor;

  public static JenaProviderFactory getJenaProviderFactory() {
    return PROVIDER_FACTORY;
  }

  @Override
  protected void activate() {
    super.activate();
    // Both timeouts are in milliseconds; a negative value means the query is never logged or never
    // aborted.
    queryMonitor = new JenaSimplifiedQueryMonitor(getService(ICounterService.class), getLog(), getLongConfigProperty("warningTimeout"), //$NON-NLS-1$
        getLongConfigProperty("hardTimeout")); //$NON-NLS-1$
  }

  @Override
  protected synchronized void deactivate() {
    // Closes each index in turn; disconnect does nothing for indexes that were never opened.
    queryMonitor.stop();
    for (int i = 0; i < indexes.size(); i++) {
      disconnect(i);
    }
    super.deactivate();
  }

  /**
   * The same live folder registered again returns its existing number without rewriting the root;
   * a first call returns 0 (history 1), and a call for another folder then returns 2 (history 3).
   */
  public synchronized int registerIndex(String name, String consumerIndexRoot, String indexRoot, String storeContentProviderId) {
    File live = new File(consumerIndexRoot, JFSConstants.RDF_INDEX_LOCATION_NAME);
    for (int i = 0; i < indexes.size(); i++) {
      if (indexes.get(i).folder.equals(live)) {
        return i;
      }
    }
    int number = indexes.size();
    indexes.add(new Index(name, live));
    // Added directly after the live index so that its number is always the live number + 1.
    indexes.add(new Index(name + " history", new File(consumerIndexRoot, JFSConstants.RDF_HISTORY_LOCATION_NAME))); //$NON-NLS-1$
    // Opens both new indexes and replaces the repositoryRoot triple in each; removing every
    // repositoryRoot triple before the add keeps exactly one value.
    for (int i = number; i <= number + 1; i++) {
      Dataset dataset = dataset(i);
      dataset.begin(ReadWrite.WRITE);
      try {
        Model info = dataset.getDefaultModel();
        Property root = info.createProperty(JFSConstants.NSURI_JAZZ, "repositoryRoot"); //$NON-NLS-1$
        info.removeAll(null, root, null);
        info.add(info.createResource(INFO), root, indexRoot);
        dataset.commit();
      } finally {
        // Runs even when a step throws, so the transaction never stays open; without a commit the
        // write is not kept.
        dataset.end();
      }
    }
    return number;
  }

  private synchronized Index index(int number) {
    return indexes.get(number);
  }

  /**
   * Connects first so that callers always get an open dataset.
   */
  private Dataset dataset(int number) {
    connect(number);
    return index(number).dataset;
  }

  /**
   * Idempotent; mkdirs lets TDB open an existing store or create a new one in a missing folder.
   */
  public synchronized void connect(int number) {
    Index index = index(number);
    if (index.dataset == null) {
      index.folder.mkdirs();
      index.dataset = TDBFactory.createDataset(index.folder.getPath());
      index.provider = new JenaTDBProvider(index.dataset, queryMonitor.getIndexMonitor(number, index.name),
          getService(IInternalVVCConfigurationCacheService.class), getLog());
    }
  }

  /**
   * Clearing both fields makes the next dataset() or getProvider call reopen the store.
   */
  public synchronized void disconnect(int number) {
    Index index = index(number);
    if (index.dataset != null) {
      index.dataset.close();
      index.dataset = null;
      index.provider = null;
    }
  }

  public synchronized boolean cannotConnect(int number) {
    return index(number).forcedCannotConnect;
  }

  /**
   * Connectable unless forced off, and only when the folder exists or its parent is writable, so
   * that connect's mkdirs could create it.
   */
  public synchronized boolean isConnectableIndexes(int number) {
    Index index = index(number);
    return !index.forcedCannotConnect && (index.folder.isDirectory() || index.folder.getParentFile().canWrite());
  }

  public synchronized void forceCannotConnect(boolean cannotConnect, int number) {
    index(number).forcedCannotConnect = cannotConnect;
  }

  /**
   * Only closes the store; the next access reopens it from disk.
   */
  public void prepareIndexForReconnection(int number) {
    disconnect(number);
  }

  /**
   * Clears the forced flag that cannotConnect reports.
   */
  public void prepareReindex(int number) {
    forceCannotConnect(false, number);
  }

  /**
   * Opens the index if it is closed, so the provider is never null for a registered number.
   */
  public Object getProvider(int number) {
    connect(number);
    return index(number).provider;
  }

  public Object getJenaProviderType() {
    return "TDB"; //$NON-NLS-1$
  }

  public boolean storePagesInDb() {
    return JFSConstants.STORE_PAGES_IN_DB;
  }

  //
  // Writes
  //

  private interface Write {
    /**
     * Runs inside an open write transaction; write commits after it returns.
     */
    void run(Dataset dataset);
  }

  /**
   * If run throws, commit is skipped and end closes the transaction, so nothing of that call is
   * committed.
   */
  private void write(int number, Write write) {
    Dataset dataset = dataset(number);
    dataset.begin(ReadWrite.WRITE);
    try {
      write.run(dataset);
      dataset.commit();
    } finally {
      dataset.end();
    }
  }

  /**
   * REPLACE and DELETE first drop every quad of the named graph, and INSERT adds to what is there.
   * For example, replacing with a 3-triple model leaves exactly those 3 triples. Inserting the
   * same model into a graph of 2 other triples leaves their union. DELETE has no model, so it only
   * clears.
   */
  private static void apply(Dataset dataset, String graphUri, IndexOperation operation) {
    if (operation.getType() != IndexOperation.Type.INSERT) {
      dataset.asDatasetGraph().deleteAny(Node.createURI(graphUri), Node.ANY, Node.ANY, Node.ANY);
    }
    if (operation.getModel() != null) {
      dataset.getNamedModel(graphUri).add(operation.getModel());
    }
  }

  /**
   * Wraps the call as an operation with -1 (no update time) so that it shares apply with bulk.
   */
  public void insert(final String graphUri, final Model model, int index, long start) {
    write(index, new Write() {
      public void run(Dataset dataset) {
        apply(dataset, graphUri, IndexOperation.insert(model, start, -1));
      }
    });
  }

  public void replace(final String graphUri, final Model model, int index, long start) {
    write(index, new Write() {
      public void run(Dataset dataset) {
        apply(dataset, graphUri, IndexOperation.replace(model, start, -1));
      }
    });
  }

  public void delete(final String graphUri, int index) {
    write(index, new Write() {
      public void run(Dataset dataset) {
        apply(dataset, graphUri, IndexOperation.delete(0, -1));
      }
    });
  }

  /**
   * All count operations share one transaction, so they commit together or not at all; count must
   * not exceed the length of either array.
   */
  public void bulk(final String[] graphUris, final IndexOperation[] operations, final int count, int index) {
    write(index, new Write() {
      public void run(Dataset dataset) {
        for (int i = 0; i < count; i++) {
          apply(dataset, graphUris[i], operations[i]);
        }
      }
    });
  }

  /**
   * Names are collected before anything is deleted, so the dataset is not changed while listNames
   * is being iterated. Null matches every named graph. Otherwise the match covers the graph named
   * exactly as the area and those whose names begin with the area followed by SLASH. The default
   * graph is never listed, so root and position stay.
   */
  public void deleteAllInStorageArea(final String storageAreaUri, int index) {
    write(index, new Write() {
      public void run(Dataset dataset) {
        List<String> names = new ArrayList<String>();
        for (Iterator<String> i = dataset.listNames(); i.hasNext();) {
          String name = i.next();
          if (storageAreaUri == null || name.equals(storageAreaUri) || name.startsWith(storageAreaUri + JFSConstants.SLASH)) {
            names.add(name);
          }
        }
        for (String name : names) {
          dataset.asDatasetGraph().deleteAny(Node.createURI(name), Node.ANY, Node.ANY, Node.ANY);
        }
      }
    });
  }

  /**
   * Two separate transactions: the named graphs are cleared first, then the position is set to 0
   * with no URIs.
   */
  public void reset(int index) {
    deleteAllInStorageArea(null, index);
    persist(0, new ArrayList<String>(), index);
  }

  //
  // The index's position
  //

  public void persist(final long lastProcessedTimestamp, final List<String> lastProcessedTimestampURIs, int index) {
    // Both properties are removed before they are added, so there is a single timestamp and
    // exactly the given URIs, with duplicates collapsing into one triple.
    write(index, new Write() {
      public void run(Dataset dataset) {
        Model info = dataset.getDefaultModel();
        Resource subject = info.createResource(INFO);
        Property timestamp = info.createProperty(JFSConstants.JAZZ_LAST_PROCESSED_TIMESTAMP);
        Property uri = info.createProperty(JFSConstants.JAZZ_LAST_PROCESSED_URI);
        info.removeAll(subject, timestamp, null);
        info.removeAll(subject, uri, null);
        info.addLiteral(subject, timestamp, lastProcessedTimestamp);
        for (String processed : lastProcessedTimestampURIs) {
          info.add(subject, uri, processed);
        }
      }
    });
  }

  /**
   * Read transaction only; an index with no stored position yields (0, empty list), the same state
   * that reset writes.
   */
  public IndexStoreInfo findLastProcessedTimestamp(int index) throws TeamRepositoryException {
    Dataset dataset = dataset(index);
    dataset.begin(ReadWrite.READ);
    try {
      Model info = dataset.getDefaultModel();
      Resource subject = info.createResource(INFO);
      Statement timestamp = subject.getProperty(info.createProperty(JFSConstants.JAZZ_LAST_PROCESSED_TIMESTAMP));
      List<String> uris = new ArrayList<String>();
      for (StmtIterator i = subject.listProperties(info.createProperty(JFSConstants.JAZZ_LAST_PROCESSED_URI)); i.hasNext();) {
        uris.add(i.next().getString());
      }
      return new IndexStoreInfo(timestamp == null ? 0 : timestamp.getLong(), uris);
    } finally {
      dataset.end();
    }
  }

  /**
   * Null when registerIndex never wrote a root; otherwise the value is the plain string literal it
   * added.
   */
  public String findIndexRepositoryRootId(int index) {
    Dataset dataset = dataset(index);
    dataset.begin(ReadWrite.READ);
    try {
      Model info = dataset.getDefaultModel();
      Statement root = info.createResource(INFO).getProperty(info.createProperty(JFSConstants.NSURI_JAZZ, "repositoryRoot")); //$NON-NLS-1$
      return root == null ? null : ((Literal) root.getObject()).getString();
    } finally {
      dataset.end();
    }
  }

  //
  // Upkeep
  //

  /**
   * TDB keeps its indexes balanced as it writes; there is nothing to optimize.
   */
  public void optimize(UUID bulkId, int index, String... optimizationTypes) {
    // Only logs; the arguments are not used.
    getLog().debug(index(index).name + ": nothing to optimize"); //$NON-NLS-1$
  }

  /**
   * Counts by walking every quad, including the INFO triples of the default graph, so the cost
   * grows with the size of the store.
   */
  public long getTripleIndexSize(int index) {
    Dataset dataset = dataset(index);
    dataset.begin(ReadWrite.READ);
    try {
      long size = 0;
      for (Iterator<?> i = dataset.asDatasetGraph().find(Node.ANY, Node.ANY, Node.ANY, Node.ANY); i.hasNext(); i.next()) {
        size++;
      }
      return size;
    } finally {
      dataset.end();
    }
  }

  /**
   * Opens the index if needed and runs the full count through getTripleIndexSize.
   */
  public void diagnose(int index, DiagnosticResult result) {
    result.add(index(index).name + " (" + index(index).folder + "): " + getTripleIndexSize(index) + " triples"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * TDB keeps no unused versions of its data.
   */
  public int cleanUpUnusedVersion(int index, long lastProcessedTimestamp, List<String> lastProcessedTimestampURIs) {
    return 0;
  }

  /**
   * TDB needs no compaction.
   */
  public int indexesCompaction(int index, long lastProcessedTimestamp, List<String> lastProcessedTimestampURIs) {
    return 0;
  }

  public void stopUnusedVersionsCleanUp(int index) {
  }

  public void diagnoseUnusedVersionsCleanUp(int index, DiagnosticResult result) {
    result.add(index(index).name + ": no unused versions"); //$NON-NLS-1$
  }

  public void diagnoseCompaction(int index, DiagnosticResult result) {
    result.add(index(index).name + ": no compaction needed"); //$NON-NLS-1$
  }

  //
  // Backups: the files of the index's folder
  //

  public void backupIndexes(ZipOutputStream zipOut, int index, Map<String, Long> progress, String backupId) throws IOException {
    // Each file of the folder becomes an entry "folderName/fileName"; a missing folder gives no
    // entries. After each file, progress holds the running byte total under backupId, for example
    // 100 and then 150 for files of 100 and 50 bytes.
    Index backedUp = index(index);
    long done = 0;
    File[] files = backedUp.folder.listFiles();
    for (File file : files == null ? new File[0] : files) {
      zipOut.putNextEntry(new ZipEntry(backedUp.folder.getName() + '/' + file.getName()));
      InputStream in = new FileInputStream(file);
      try {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
          zipOut.write(buffer, 0, n);
          done += n;
        }
      } finally {
        in.close();
      }
      zipOut.closeEntry();
      progress.put(backupId, done);
    }
  }

  /**
   * Sums the lengths of the same files that backupIndexes copies, so the result equals the final
   * progress value, 150 in that example.
   */
  public long getBackupIndexSize(int index, String backupId, long lastProcessedTimestamp, List<String> lastProcessedTimestampURIs) {
    long size = 0;
    File[] files = index(index).folder.listFiles();
    for (File file : files == null ? new File[0] : files) {
      size += file.length();
    }
    return size;
  }

  /**
   * Backups are written only into the caller's stream, so this class keeps no backup files to
   * remove.
   */
  public void clearBackup(int index, String backupId) {
  }
}
