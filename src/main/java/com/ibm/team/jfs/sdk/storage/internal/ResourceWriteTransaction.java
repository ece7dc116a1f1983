package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;

/**
 * A write of the storage run in a transaction; a storage error leaves it as the cause of the
 * transaction's error, so the caller can throw it again.
 */
abstract class ResourceWriteTransaction implements ITransactionRunnable<IResourceHandle> {

  public abstract IResourceHandle runWithResult() throws JfsException, TeamRepositoryException;

  public IResourceHandle run() throws TeamRepositoryException {
    try {
      return runWithResult();
    } catch (JfsException e) {
      // run may throw only TeamRepositoryException, so the JfsException travels as its cause with
      // the same message.
      throw new TeamRepositoryException(e.getMessage(), e);
    }
  }
}
