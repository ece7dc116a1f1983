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
	 * Returns the distributed map of the given name whose keys are strings.
	 */
	<V> IDistributedMap<String, V> getStringKeyedMap(String name, Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException;

	/**
	 * Returns the distributed value of the given name: one shared value, changed by compare and set.
	 */
	<V> IDistributedValue<V> getValueHolder(String name, Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException;

	/**
	 * @return the name of this server among the nodes of its cluster
	 */
	String humanReadableNodeId();

	/**
	 * @return whether other servers share the data, so the server is one node of a cluster
	 */
	boolean isInCluster();

	/**
	 * A distributed map of the repository.
	 */
	interface IDistributedMap<K, V> extends com.ibm.team.jfs.app.distributed.IDistributedMap<K, V> {

		/**
		 * Puts the value of the key, whatever the map held.
		 */
		void put(K key, V value) throws TeamRepositoryException;

		/**
		 * Removes the entry of the key, whatever its value.
		 */
		void remove(K key) throws TeamRepositoryException;

		/**
		 * Whether {@link #getKeys()} may be called.
		 */
		boolean allowsGetKeys();

		/**
		 * @return the keys the map holds
		 */
		java.util.Set<K> getKeys() throws TeamRepositoryException;

		/**
		 * Removes all the entries of the map.
		 */
		void destroy();
	}

	/**
	 * One value shared by the servers of a cluster.
	 */
	interface IDistributedValue<V> {

		/**
		 * @return the value, or null if none was set
		 */
		V get() throws TeamRepositoryException;

		/**
		 * Sets the value iff the value held equals the expected one (null: no value held).
		 *
		 * @return whether the value was set
		 */
		boolean compareAndSet(V expected, V value) throws TeamRepositoryException;

		/**
		 * Removes the value.
		 */
		void destroy() throws TeamRepositoryException;
	}
}
