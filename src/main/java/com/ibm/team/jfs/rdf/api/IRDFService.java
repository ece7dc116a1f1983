package com.ibm.team.jfs.rdf.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.common.internal.diagnostic.DiagnosticResult;
import com.ibm.team.jfs.indexing.service.internal.task.IndexStoreInfo;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

/**
 * The triple store: indexes by number, each a set of named graphs (one a resource, named by its
 * URL), with the position of the last change written to it.
 */
public interface IRDFService {

  /**
   * Opens (or makes) an index and the history index numbered right after it.
   *
   * @return the number of the index
   */
  int registerIndex(String name, String consumerIndexRoot, String indexRoot, String storeContentProviderId);

  /**
   * Adds the model's triples to the graph and keeps the ones it already has; replace drops the
   * earlier ones first.
   */
  void insert(String graphUri, Model model, int index, long start) throws TeamRepositoryException;

  void replace(String graphUri, Model model, int index, long start) throws TeamRepositoryException;

  void delete(String graphUri, int index) throws TeamRepositoryException;

  /**
   * Writes the first count operations, each on the graph of the same position.
   */
  void bulk(String[] graphUris, IndexOperation[] operations, int count, int index) throws TeamRepositoryException;

  /**
   * Deletes the graphs under a storage area's URL, all with null.
   */
  void deleteAllInStorageArea(String storageAreaUri, int index) throws TeamRepositoryException;

  /**
   * Replaces the stored position: the last processed time and the URLs processed at it.
   */
  void persist(long lastProcessedTimestamp, List<String> lastProcessedTimestampURIs, int index);

  /**
   * Returns what persist last wrote, or time 0 with no URLs if it never ran.
   */
  IndexStoreInfo findLastProcessedTimestamp(int index) throws TeamRepositoryException;

  /**
   * The repository root that registerIndex recorded, or null.
   */
  String findIndexRepositoryRootId(int index);

  boolean cannotConnect(int index);

  void connect(int index);

  void disconnect(int index);

  boolean isConnectableIndexes(int index);

  /**
   * While set, cannotConnect reports true; prepareReindex clears the flag.
   */
  void forceCannotConnect(boolean cannotConnect, int index);

  void prepareIndexForReconnection(int index);

  void prepareReindex(int index);

  void reset(int index) throws TeamRepositoryException;

  void optimize(UUID bulkId, int index, String... optimizationTypes);

  void diagnose(int index, DiagnosticResult result);

  long getTripleIndexSize(int index);

  /**
   * Progress is recorded under backupId in the map it is given.
   */
  void backupIndexes(ZipOutputStream zipOut, int index, Map<String, Long> progress, String backupId) throws IOException;

  long getBackupIndexSize(int index, String backupId, long lastProcessedTimestamp, List<String> lastProcessedTimestampURIs)
      throws IOException;

  void clearBackup(int index, String backupId) throws IOException;

  int cleanUpUnusedVersion(int index, long lastProcessedTimestamp, List<String> lastProcessedTimestampURIs);

  int indexesCompaction(int index, long lastProcessedTimestamp, List<String> lastProcessedTimestampURIs);

  void stopUnusedVersionsCleanUp(int index);

  void diagnoseUnusedVersionsCleanUp(int index, DiagnosticResult result);

  void diagnoseCompaction(int index, DiagnosticResult result);

  /**
   * The kind of store.
   */
  Object getJenaProviderType();

  /**
   * The query provider of an index.
   */
  Object getProvider(int index);

  /**
   * Whether query result pages are kept in the database beside the cache.
   */
  boolean storePagesInDb();
}
