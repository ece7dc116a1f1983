package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.jfs.sdk.storage.IStorageArea;

/**
 * A storage area as the storage service hands it out. Its content is its description, an RDF/XML
 * document that {@link #toRDFXml} writes.
 */
public class StorageArea extends Resource implements IStorageArea {

  public StorageArea(com.ibm.team.jfs.resource.internal.Resource item, boolean isNew, StorageService service) {
    super(item, isNew, service);
  }

  /**
   * The description of a storage area: its frontside URL, the indexers of its resources, its
   * history mode ("single" or "none"; none given keeps history) and the system indexers. Null
   * values are left out.
   */
  public static String toRDFXml(String frontsideUrl, Indexer indexer, HistoryMode historyMode, Indexer systemIndexer) {
    // Null arguments write no element. For example, frontsideUrl "a", TEXT, SINGLE and a null
    // system indexer give three elements.
    StringBuilder xml = new StringBuilder(JFSConstants.XML_PREAMBLE);
    xml.append("<rdf:RDF xmlns:rdf=\"").append(JFSConstants.NSURI_RDF).append("\" xmlns:jazz=\"") //$NON-NLS-1$ //$NON-NLS-2$
        .append(JFSConstants.NSURI_JAZZ).append("\">\n  <jazz:StorageArea rdf:about=\"\">\n"); //$NON-NLS-1$
    element(xml, JFSConstants.FRONTSIDE_URL, frontsideUrl);
    element(xml, JFSConstants.INDEXER, indexer == null ? null : indexer.name());
    // History mode is written lower case (SINGLE as "single"), while indexers keep their names
    // (TEXT as "TEXT").
    element(xml, JFSConstants.HISTORY_MODE, historyMode == null ? null : historyMode.name().toLowerCase());
    element(xml, JFSConstants.SYSTEM_INDEXER, systemIndexer == null ? null : systemIndexer.name());
    return xml.append("  </jazz:StorageArea>\n</rdf:RDF>\n").toString(); //$NON-NLS-1$
  }

  private static void element(StringBuilder xml, String name, String value) {
    if (value != null) {
      // & is escaped first so that the &lt; made for < is not escaped again. For example, "a<b&c"
      // becomes "a&lt;b&amp;c".
      xml.append("    <jazz:").append(name).append('>') //$NON-NLS-1$
          .append(value.replace("&", "&amp;").replace("<", "&lt;")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          .append("</jazz:").append(name).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
}
