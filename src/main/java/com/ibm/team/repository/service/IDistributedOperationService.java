package com.ibm.team.repository.service;

import com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Gives the data that the servers of a cluster share. On a single server, which is its own
 * cluster, the data lives in this server's memory.
 */
public interface IDistributedOperationService {

	/**
	 * Returns the distributed map of the given name. Maps got with the same name share their
	 * entries, whatever the serializers each was got with.
	 *
	 * @param name the name of the map
	 * @param keySerializer turns the keys into their shared form
	 * @param valueSerializer turns the values into their shared form
	 * @return the map
	 * @throws TeamRepositoryException if the map could not be had
	 */
	<K, V> IDistributedMap<K, V> getMap(String name, Serializer<K, String> keySerializer, Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException;

	/**
	 * @return whether other servers share the data, so the server is one node of a cluster
	 */
	boolean isInCluster();

	/**
	 * @return a name of this node that people can read, such as its host name
	 */
	String humanReadableNodeId();

	/**
	 * A distributed map of the repository.
	 */
	interface IDistributedMap<K, V> extends com.ibm.team.jfs.app.distributed.IDistributedMap<K, V> {
	}
}
