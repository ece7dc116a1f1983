package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.repository.service.vvc.IVVCURIMapping;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The server-side members of the storage service.
 */
public interface IStorageServiceInternal extends IStorageService {

  /**
   * Hands every storage area of a consumer over to the internal consumer, rewriting the frontside
   * URLs the mapping names, and reindexes them.
   */
  void moveStorageAreasToInternal(String consumerKey, Map<String, String> fronsideURLmapping, IProgressMonitor monitor);

  /**
   * Hands the service the mapping it uses for VVC URIs.
   */
  void setVVCURIMapping(IVVCURIMapping mapping);

  boolean isImportModeEnabled();
}
