package com.ibm.team.jfs.app.distributed;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * An operation on data shared between the servers of a cluster failed, for example because a key
 * or value could not be serialized or deserialized.
 */
public class DistributedOperationException extends TeamRepositoryException {

	/**
	 * The UID is fixed so the serialized form of this exception stays the same when the class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 1L;

	public DistributedOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	public DistributedOperationException(String message) {
		super(message);
	}

	public DistributedOperationException(Throwable cause) {
		super(cause);
	}
}
