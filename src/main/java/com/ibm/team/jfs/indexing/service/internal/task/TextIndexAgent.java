package com.ibm.team.jfs.indexing.service.internal.task;

import com.ibm.team.jfs.indexing.service.internal.HttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.indexing.service.internal.text.AbstractTextIndexer;
import com.ibm.team.jfs.indexing.service.internal.text.FieldCollector;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * The agent of the text index, a Lucene index in a folder of the data directory: one document a
 * resource whose content type has a text indexer, made by that indexer. The live agent keeps the
 * resources as they are (folder jfs-textindex); its history agent keeps a document for each
 * revision (folder jfs-texthistory). The last processed position is kept with each commit.
 */
public class TextIndexAgent extends LiveIndexAgent {

  public static final String LIVE_FOLDER = "jfs-textindex"; //$NON-NLS-1$
  public static final String HISTORY_FOLDER = "jfs-texthistory"; //$NON-NLS-1$
  public static final String URI = "uri"; //$NON-NLS-1$
  public static final String CONFIG_ERROR = "configError"; //$NON-NLS-1$
  /**
   * Documents are analyzed with this one shared analyzer.
   */
  public static final Analyzer ANALYZER = new StandardAnalyzer(Version.LUCENE_36);
  private static final String LAST_PROCESSED = "lastProcessed"; //$NON-NLS-1$

  private final boolean history;
  private final File folder;
  private Directory directory;
  private IndexWriter writer;

  public TextIndexAgent(HttpIndexingService indexingService, String name, String folderName, boolean history) {
    // A text agent always belongs to the internal consumer and never migrates.
    super(indexingService, name, false, JFSConstants.INTERNAL_CONSUMER);
    this.history = history;
    this.folder = new File(RepositoryServiceProperties.getDataDirectory(), folderName);
    // Only the live agent makes a history agent, so there is just one level; each constructor
    // starts a thread of its own.
    if (!history) {
      historyAgent = new TextIndexAgent(indexingService, name + " history", HISTORY_FOLDER, true); //$NON-NLS-1$
    }
  }

  @Override
  protected synchronized void connect() {
    try {
      directory = FSDirectory.open(folder);
      // The default config opens the index in the folder, or creates it there.
      writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, ANALYZER));
      // Commits at once so that even a new folder has a commit whose user data
      // findLastProcessedTimestamp can read.
      writer.commit();
    } catch (IOException e) {
      indexingService.getLog().error(name + ": " + e.getMessage(), e); //$NON-NLS-1$
      // Thrown on so startIndexingIfNeeded leaves started false and the task fails; the agent loop
      // logs it and goes on.
      throw new IllegalStateException(name + ": " + e.getMessage(), e); //$NON-NLS-1$
    }
  }

  @Override
  protected IndexStoreInfo findLastProcessedTimestamp() throws TeamRepositoryException {
    try {
      String last = IndexReader.getCommitUserData(directory).get(LAST_PROCESSED);
      // Only the time is stored, so the URIs of that time come back as an empty list.
      return last == null ? null : new IndexStoreInfo(Long.parseLong(last), new ArrayList<String>());
    } catch (IOException e) {
      throw new TeamRepositoryException(e);
    }
  }

  @Override
  protected void persist() {
    try {
      // Every move of the position commits the writer, so the documents added so far are written
      // together with the time.
      Map<String, String> data = Collections.singletonMap(LAST_PROCESSED, String.valueOf(lastProcessedTimestamp));
      writer.commit(data);
    } catch (IOException e) {
      indexingService.getLog().error(name + ": " + e.getMessage(), e); //$NON-NLS-1$
    }
  }

  /**
   * A reader of the index as it is, changes not committed yet among it.
   */
  public IndexReader openReader() throws IOException {
    startIndexingIfNeeded();
    // The true argument applies deletes, so a replaced document does not show twice.
    return IndexReader.open(writer, true);
  }

  @Override
  protected void createIndex(IResource resource, Task task) {
    updateIndex(resource, task);
  }

  /**
   * The live index replaces the resource's document; the history index adds one.
   */
  @Override
  protected void updateIndex(IResource resource, Task task) {
    try {
      if (!history) {
        // The URI field is untokenized, so the term matches the resource exactly and the live
        // index keeps one document per resource.
        writer.deleteDocuments(new Term(URI, resource.getUri()));
      }
      // A content type with no text indexer gets no document; in the live index its old one is
      // still removed.
      AbstractTextIndexer indexer = resource.getContentType() == null ? null
          : indexingService.getIndexerRegistry().getTextIndexer(resource.getContentType());
      if (indexer != null) {
        Document document = new Document();
        document.add(new Field(URI, resource.getUri(), Field.Store.YES, Field.Index.NOT_ANALYZED));
        IndexingProblemHandler problemHandler = new IndexingProblemHandler();
        indexer.collectFields(resource, 0, indexingService.getIndexingContext(), problemHandler, new FieldCollector(document), 0,
            null, false);
        if (problemHandler.getConfigError() != null) {
          // Stored but not indexed: readable from a hit, not searchable.
          document.add(new Field(CONFIG_ERROR, problemHandler.getConfigError(), Field.Store.YES, Field.Index.NO));
        }
        writer.addDocument(document);
      }
      // The delay is counted even when no document was written.
      updateIndexingDelayCounter(resource);
    } catch (IOException e) {
      indexingService.getLog().error(resource.getUri() + ": " + e.getMessage(), e); //$NON-NLS-1$
    }
  }

  /**
   * The live index forgets a deleted resource; the history index keeps its revisions.
   */
  @Override
  protected void deleteIndex(IResource resource, Task task) {
    if (!history) {
      try {
        writer.deleteDocuments(new Term(URI, resource.getUri()));
      } catch (IOException e) {
        indexingService.getLog().error(resource.getUri() + ": " + e.getMessage(), e); //$NON-NLS-1$
      }
    }
  }

  @Override
  public synchronized void stop() {
    super.stop();
    // The history agent is made by this agent, so it is stopped with it.
    if (historyAgent != null) {
      historyAgent.stop();
    }
    try {
      // Null when connect never ran.
      if (writer != null) {
        writer.close();
      }
    } catch (IOException e) {
      indexingService.getLog().error(name + ": " + e.getMessage(), e); //$NON-NLS-1$
    }
  }
}
