package com.ibm.team.jfs.indexing.service.internal.text;

import com.ibm.team.jfs.indexing.service.internal.IndexingContext;
import com.ibm.team.jfs.indexing.service.internal.IndexingProblemHandler;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;

import org.apache.commons.logging.LogFactory;

/**
 * An indexer of the text of resources of some content types: it adds the fields of a resource's
 * document in the text index.
 */
public abstract class AbstractTextIndexer {

  public static final String NAME = "name"; //$NON-NLS-1$
  public static final String STORAGE_AREA = "storageArea"; //$NON-NLS-1$
  public static final String FORMAT = "format"; //$NON-NLS-1$
  public static final String IS_PART_OF = "isPartOf"; //$NON-NLS-1$

  /**
   * Adds the content and property fields of the resource; a content that cannot be read goes to
   * the problem handler.
   */
  public abstract void collectFields(IResource resource, int fileType, IndexingContext context, IndexingProblemHandler problemHandler,
      FieldCollector fieldCollector, int operation, String appId, boolean noIndexProperties);

  /**
   * Adds the name, storage area, format (content type as queries clean it), frontside URL of the
   * storage area and context id of the resource.
   */
  protected void addResourceProperties(IResource resource, FieldCollector fieldCollector, IndexingContext context, String appId) {
    String uri = resource.getUri();
    // The last path segment: "/sa/docs/a.xml" gives "a.xml"; a URI without '/' is kept whole.
    fieldCollector.addField(NAME, uri.substring(uri.lastIndexOf('/') + 1), true);
    String storageAreaUri = context.storageAreaPrefix(uri);
    fieldCollector.addField(STORAGE_AREA, storageAreaUri, false);
    String contentType = resource.getContentType();
    if (contentType != null) {
      int semicolon = contentType.indexOf(';');
      // Parameters are cut off and case folded: "Application/RDF+XML; charset=UTF-8" gives
      // "application/rdf+xml".
      String mediaType = (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase();
      // Removing '/', '-', '.' and '+' turns "application/rdf+xml" into "applicationrdfxml", one
      // term.
      fieldCollector.addField(FORMAT, mediaType.replaceAll("[/\\-\\.\\+]", ""), false); //$NON-NLS-1$ //$NON-NLS-2$
    }
    String frontsideURL = context.getFrontsideURL(storageAreaUri);
    if (frontsideURL != null) {
      fieldCollector.addField(IS_PART_OF, frontsideURL, false);
    }
    UUID contextId = ((Item) resource).getContextId();
    // Public context for a resource without one, so every document has a context id.
    fieldCollector.addField(JFSConstants.JAZZ_RESOURCE_CONTEXT_ID,
        uuidSafe((contextId == null ? IContext.PUBLIC : contextId).getUuidValue()).toLowerCase(), false);
  }

  /**
   * A UUID value as one lower-case term: lower-case letters and digits stay, every other
   * character becomes '_' and its hex code, so values differing in case stay apart.
   */
  public static String uuidSafe(String uuidValue) {
    StringBuilder safe = new StringBuilder();
    for (char c : uuidValue.toCharArray()) {
      if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
        safe.append(c);
      } else {
        // For example 'A' (0x41) gives "_41" and '-' gives "_2d".
        safe.append('_').append(Integer.toHexString(c));
      }
    }
    return safe.toString();
  }

  protected void logException(IResource resource, Exception e) {
    LogFactory.getLog(getClass()).warn(resource.getUri() + ": " + e.getMessage(), e); //$NON-NLS-1$
  }
}
