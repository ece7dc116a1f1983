package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.jfs.app.http.HttpServiceUnavailableException;
import com.ibm.team.repository.service.IServerDescriptionService;

/**
 * Checks of the storage's HTTP services.
 */
public class HttpResourceUtil {

  private HttpResourceUtil() {
  }

  /**
   * @throws HttpServiceUnavailableException if the server has no public URL
   */
  public static void assertPublicUrlIsSet(IServerDescriptionService serverDescriptionService) throws HttpServiceUnavailableException {
    String root = serverDescriptionService.getPublicUriRoot();
    // An empty root counts as unset, the same as null.
    if (root == null || root.length() == 0) {
      // Unlike ResourceUtil.assertPublicUrlIsSet, this throws the HTTP layer's exception.
      throw new HttpServiceUnavailableException("The public URL of the server is not set"); //$NON-NLS-1$
    }
  }
}
