package com.ibm.team.jfs.internal.http;

/**
 * URL helpers of the storage.
 */
public class Http {

  private Http() {
  }

  /**
   * Whether the URL lies under the root URL, which ends with a slash.
   */
  public static boolean isCompleteRepoURL(String rootURL, String url) {
    return rootURL != null && url != null && url.startsWith(rootURL);
  }

  /**
   * The path of a URL under the root URL, with a leading slash: "https://h/jts/users/x" under
   * "https://h/jts/" gives "/users/x".
   */
  public static String getLocalURI(String rootURL, String url) {
    return "/" + url.substring(rootURL.length()); //$NON-NLS-1$
  }
}
