/*
 * Creates each cached content in a new, uniquely named jfs*.tmp file inside the content service's
 * temporary directory.
 */
package com.ibm.team.jfs.cache.service.internal;

import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;

import java.io.File;
import java.io.IOException;

/**
 * Cached content in temporary files in the content service's temporary folder.
 */
public class CachedContentService extends AbstractService implements ICachedContentService {

  public CachedContent createCachedContent(long length) {
    try {
      File dir = new File(getService(IContentService.class).getTemporaryDirectoryPath());
      File file = File.createTempFile("jfs", ".tmp", dir); //$NON-NLS-1$ //$NON-NLS-2$
      // A file that is never expired and deleted is at least removed when the JVM exits.
      file.deleteOnExit();
      return new CachedContent(file);
    } catch (IOException e) {
      // The interface declares no checked exception, so a failure to create the file is rethrown
      // unchecked.
      throw new IllegalStateException(e);
    }
  }
}
