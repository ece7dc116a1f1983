package com.ibm.team.jfs.resource.service.internal.util;

import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.internal.Resource;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.repository.service.IServerDescriptionService;

/**
 * Resource URIs and names: a storage area is "storage/&lt;area&gt;", a resource in it
 * "storage/&lt;area&gt;/&lt;name&gt;", and a change marker "changes/&lt;change&gt;/" followed by
 * the URI of the resource it marks.
 */
public class ResourceUtil {

  private ResourceUtil() {
  }

  /**
   * The URI of a resource, or of the storage area the name names when the area is null.
   */
  public static String getResourceURI(String storageAreaName, String name) {
    // Neither part is checked here; see isValidName.
    return storageAreaName == null ? JFSConstants.STORAGE_LOCATION_SEGMENT + name
        : JFSConstants.STORAGE_LOCATION_SEGMENT + storageAreaName + JFSConstants.SLASH + name;
  }

  /**
   * The last segment of a URI.
   */
  public static String getName(String uri) {
    // Without a slash the whole URI comes back; a trailing slash gives the empty string.
    return uri.substring(uri.lastIndexOf('/') + 1);
  }

  /**
   * The storage area a resource URI lies in, or null for the URI of a storage area.
   */
  public static String getStorageAreaName(String uri) {
    // Assumes the URI starts with the storage segment; after it, "a/b" gives "a" and "a" alone
    // gives null.
    String path = uri.substring(JFSConstants.STORAGE_LOCATION_SEGMENT_LENGTH);
    int slash = path.indexOf('/');
    return slash < 0 ? null : path.substring(0, slash);
  }

  /**
   * A name is a non-empty path segment other than "." and "..".
   */
  public static boolean isValidName(String name) {
    // A null name is not accepted: it throws before any test.
    return name.length() > 0 && name.indexOf('/') < 0 && !".".equals(name) && !"..".equals(name); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public static String getChangeId(IResource resource) {
    // Only the Resource implementation is accepted; another IResource throws ClassCastException.
    return ((Resource) resource).getChangeId();
  }

  public static void setChangeId(IResource resource, String changeId) {
    ((Resource) resource).setChangeId(changeId);
  }

  /**
   * The URI of the resource a change marker marks.
   */
  public static String getResourceURIFromChangeMarker(IResource marker) {
    String uri = marker.getUri();
    // The search starts after the changes segment, so the slash found ends the change id:
    // "changes/c1/storage/a/n" gives "storage/a/n".
    int changeEnd = uri.indexOf('/', JFSConstants.CHANGES_LOCATION_SEGMENT.length());
    return uri.substring(changeEnd + 1);
  }

  /**
   * @throws ServiceUnavailableException if the server has no public URL, which the storage's URLs
   *           are made of
   */
  public static void assertPublicUrlIsSet(IServerDescriptionService serverDescriptionService)
      throws ServiceUnavailableException {
    String root = serverDescriptionService.getPublicUriRoot();
    if (root == null || root.length() == 0) {
      throw new ServiceUnavailableException("The public URL of the server is not set"); //$NON-NLS-1$
    }
  }
}
