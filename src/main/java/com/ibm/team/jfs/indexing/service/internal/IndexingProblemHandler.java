package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.internal.text.AbstractTextIndexer;

/**
 * Takes the problems of indexing one resource; the first one is kept with its index.
 */
public class IndexingProblemHandler {

  private String configError;

  /**
   * An indexer could not read the resource's content.
   */
  public void handleConfigError(AbstractTextIndexer indexer, Exception e) {
    // Later errors are ignored, so the text names the first failing indexer, e.g.
    // "MSExcelTextIndexer: java.io.IOException: ...".
    if (configError == null) {
      configError = indexer.getClass().getSimpleName() + ": " + e; //$NON-NLS-1$
    }
  }

  public String getConfigError() {
    return configError;
  }
}
