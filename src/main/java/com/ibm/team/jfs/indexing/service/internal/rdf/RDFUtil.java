/*
 * Hands out a new pooled XML reader on each call; the class holds no state.
 */
package com.ibm.team.jfs.indexing.service.internal.rdf;

import com.ibm.team.jfs.app.xml.PooledXmlReader;

/**
 * RDF helpers of the indexing.
 */
public class RDFUtil {

  private RDFUtil() {
  }

  public static PooledXmlReader createReaderPool() {
    return new PooledXmlReader();
  }
}
