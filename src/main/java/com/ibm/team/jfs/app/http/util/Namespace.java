package com.ibm.team.jfs.app.http.util;

/**
 * An XML namespace: its URI and the prefix it is written with.
 */
public class Namespace {

  private final String uri;
  private final String prefix;

  public Namespace(String uri, String prefix) {
    this.uri = uri;
    this.prefix = prefix;
  }

  /**
   * The full name of a local name in this namespace, such as "http://purl.org/dc/terms/title".
   */
  public String namespacedName(String localName) {
    // This is plain concatenation, so the uri must already end with its separator, such as '/' or
    // '#'.
    return uri + localName;
  }
}
