package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.net.URI;

/**
 * Gives the URI that a serialized item or virtual is written with.
 */
public interface IURISerializer {

	/**
	 * Implementations may leave out the checked exception, as ItemURISerializer does.
	 */
	URI getUri(IItemHandle handle) throws TeamRepositoryException;

	/**
	 * @throws IllegalArgumentException if the virtual has no URI here
	 */
	URI getUri(IVirtual virtual);
}
