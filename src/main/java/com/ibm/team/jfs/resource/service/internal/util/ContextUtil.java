package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.jfs.sdk.storage.internal.StorageService;
import com.ibm.team.repository.common.IContributorHandle;

/**
 * Context URIs: a resource stores the context it belongs to relative to the server
 * ("/users/&lt;uuid&gt;"), or "_PUBLIC_CONTEXT"; callers see it as a URL.
 */
public class ContextUtil {

  /**
   * Stored and returned as is; it names no path and is never completed into a URL.
   */
  private static final String PUBLIC_CONTEXT = "_PUBLIC_CONTEXT"; //$NON-NLS-1$

  private ContextUtil() {
  }

  /**
   * The URL of a stored context; the public context stays as it is. The stored URI names the
   * context fully, whoever modified the resource.
   */
  public static String getAbsoluteContextUri(String internalContextUri, IContributorHandle modifiedBy, StorageService service) {
    if (internalContextUri == null || PUBLIC_CONTEXT.equals(internalContextUri)) {
      return internalContextUri;
    }
    // A leading slash is dropped first, so "/users/x" is completed as "users/x".
    return service.completeStorageURI(internalContextUri.startsWith("/") ? internalContextUri.substring(1) : internalContextUri); //$NON-NLS-1$
  }
}
