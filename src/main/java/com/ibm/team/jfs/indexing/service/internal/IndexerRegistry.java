package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.internal.rdf.IResourceIndexer;
import com.ibm.team.jfs.indexing.service.internal.text.AbstractTextIndexer;
import com.ibm.team.jfs.indexing.service.internal.text.MSExcelTextIndexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The indexers of resources by content type: the text indexers, and the ones beside the text and
 * triple indexes.
 */
public class IndexerRegistry {

  private final Map<String, AbstractTextIndexer> textIndexers = new ConcurrentHashMap<String, AbstractTextIndexer>();

  public IndexerRegistry() {
    AbstractTextIndexer excel = new MSExcelTextIndexer();
    // One indexer instance serves both spreadsheet formats.
    textIndexers.put("application/vnd.ms-excel", excel); //$NON-NLS-1$
    textIndexers.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", excel); //$NON-NLS-1$
  }

  /**
   * The text indexer of a content type (parameters aside), or null.
   */
  public AbstractTextIndexer getTextIndexer(String contentType) {
    // Parameters after ';' are cut off, and the type is trimmed and lowercased, so
    // "Application/VND.ms-excel; charset=x" finds the Excel indexer.
    int semicolon = contentType.indexOf(';');
    return textIndexers.get((semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase());
  }

  private final Map<String, List<IResourceIndexer>> nonTextIndexers = new ConcurrentHashMap<String, List<IResourceIndexer>>();

  /**
   * The indexers of a content type, the ones of its media type without parameters too.
   */
  public List<IResourceIndexer> getNonTextIndexers(String contentType) {
    // A new list on each call, so callers may change it; it is empty when nothing is registered.
    List<IResourceIndexer> indexers = new ArrayList<IResourceIndexer>();
    int semicolon = contentType.indexOf(';');
    // With parameters, the part before ';' is trimmed; without them the type is looked up exactly
    // as given, case included.
    List<IResourceIndexer> registered = nonTextIndexers.get(semicolon < 0 ? contentType : contentType.substring(0, semicolon).trim());
    if (registered != null) {
      indexers.addAll(registered);
    }
    return indexers;
  }
}
