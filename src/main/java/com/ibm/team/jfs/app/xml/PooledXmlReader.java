package com.ibm.team.jfs.app.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parses XML with namespace-aware parsers kept in a pool, since a parser serves one thread at a
 * time and is costly to make. External entities are not read.
 */
public class PooledXmlReader {

  private final DocumentBuilderFactory factory;
  /**
   * Unbounded; it grows to the largest number of parses at one time.
   */
  private final ConcurrentLinkedQueue<DocumentBuilder> pool = new ConcurrentLinkedQueue<DocumentBuilder>();

  public PooledXmlReader() {
    factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setExpandEntityReferences(false);
    try {
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
    } catch (ParserConfigurationException e) {
      // the parser reads no DOCTYPE anyway
    }
  }

  public Document parse(InputStream in) throws IOException, SAXException {
    // An empty pool yields null, and a new parser is made.
    DocumentBuilder builder = pool.poll();
    try {
      if (builder == null) {
        builder = factory.newDocumentBuilder();
      }
      return builder.parse(in);
    } catch (ParserConfigurationException e) {
      // Configuration errors are unchecked, since the factory settings are fixed.
      throw new IllegalStateException(e);
    } finally {
      if (builder != null) {
        // Reset before pooling, after failures too, so the next parse starts clean. If making the
        // parser failed, nothing is pooled.
        builder.reset();
        pool.offer(builder);
      }
    }
  }
}
