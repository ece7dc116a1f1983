package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.sdk.common.IllegalResourceException;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The description of a storage area, read from its RDF/XML content (see StorageArea.toRDFXml):
 * its frontside URL, history mode and index scopes. An index scope is 0 for none, 1 for the text
 * index, 2 for the triple (RDF) index and 3 for both.
 */
public class StorageAreaDescription {

  /**
   * What a description is read with.
   */
  public interface Context {

    PooledXmlReader getReaderPool();
  }

  private final String uri;
  private final String frontsideURL;
  private final String historyMode;
  private final int indexScope;
  private final int systemIndexScope;

  /**
   * @param strict whether a description that does not parse is refused; else it describes an
   *          area with the defaults (history kept, no index)
   * @throws IllegalResourceException if the content is not a description and strict is set
   */
  public StorageAreaDescription(InputStream content, String contentType, String characterEncoding, String uri, Context context,
      boolean strict) throws IllegalResourceException, IOException {
    this.uri = uri;
    Document document = null;
    try {
      // An IOException while reading is not caught and propagates whether or not strict is set.
      document = context.getReaderPool().parse(content);
    } catch (SAXException e) {
      if (strict) {
        throw new IllegalResourceException(e.getMessage());
      }
    }
    // With no parsed document every field takes its default: null frontside URL and history mode
    // (history kept) and index scope 0.
    frontsideURL = text(document, JFSConstants.FRONTSIDE_URL);
    historyMode = text(document, JFSConstants.HISTORY_MODE);
    indexScope = scope(text(document, JFSConstants.INDEXER));
    systemIndexScope = scope(text(document, JFSConstants.SYSTEM_INDEXER));
  }

  private static String text(Document document, String name) {
    if (document == null) {
      return null;
    }
    NodeList nodes = document.getElementsByTagNameNS(JFSConstants.NSURI_JAZZ, name);
    // Only the first element of that name in the Jazz namespace counts, and its text is trimmed; a
    // missing element gives null.
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }

  /**
   * The match is exact and case-sensitive, so "text", a null or any unknown value gives 0, no
   * index.
   */
  private static int scope(String indexer) {
    if ("TEXT".equals(indexer)) { //$NON-NLS-1$
      return 1;
    } else if ("RDF".equals(indexer)) { //$NON-NLS-1$
      return 2;
    } else if ("ALL".equals(indexer)) { //$NON-NLS-1$
      return 3;
    }
    return 0;
  }

  public String getUri() {
    return uri;
  }

  public String getFrontsideURL() {
    return frontsideURL;
  }

  /**
   * "single", "none", or null when the description names none.
   */
  public String getHistoryMode() {
    return historyMode;
  }

  public boolean isHistoryEnabled() {
    // A null history mode counts as enabled; only the exact HISTORY_MODE_NONE value turns history
    // off.
    return !JFSConstants.HISTORY_MODE_NONE.equals(historyMode);
  }

  public int getIndexScope() {
    return indexScope;
  }

  public int getSystemIndexScope() {
    return systemIndexScope;
  }
}
