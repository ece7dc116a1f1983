package com.ibm.team.jfs.internal.http;

/**
 * The content types the storage and its query know.
 */
public class ContentTypes {

  public static final String CT_ANY_ANY = "*/*"; //$NON-NLS-1$
  public static final String CT_APP_ATOM_FEED = "application/atom+xml"; //$NON-NLS-1$
  public static final String CT_APP_SPARQL_QUERY = "application/sparql-query"; //$NON-NLS-1$
  /**
   * Resources of indexers (indexing rules); a content type that starts with it.
   */
  public static final String CT_APP_INDEXER = "application/x-jazz-indexer"; //$NON-NLS-1$

  private ContentTypes() {
  }

  private static String mediaType(String contentType) {
    int semicolon = contentType.indexOf(';');
    // "text/html; charset=UTF-8" gives "text/html"; parameters and surrounding spaces are dropped.
    return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim();
  }

  /**
   * Whether a content type (with or without parameters) is the expected one.
   */
  public static boolean isContentTypeMatch(String contentType, String expected) {
    // The case of the media type is ignored; a null content type never matches.
    return contentType != null && mediaType(contentType).equalsIgnoreCase(expected);
  }

  /**
   * Whether an Accept header names the content type itself, not only through a wildcard.
   */
  public static boolean isStrictContentTypeMatch(String contentType, String accept) {
    for (String entry : accept.split(",")) { //$NON-NLS-1$
      if (isContentTypeMatch(entry, contentType)) {
        return true;
      }
    }
    return false;
  }
}
