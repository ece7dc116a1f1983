package com.ibm.team.jfs.app.distributed;

import java.util.List;

/**
 * A map whose entries are shared by the servers of a cluster. Keys and values travel between the
 * servers in serialized form, so the map holds copies: a value read is never the object that was
 * put, and the conditional operations compare values with <code>equals</code>.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface IDistributedMap<K, V> {

	/**
	 * @return the value of the key, or null if the map holds none
	 */
	V get(K key) throws DistributedOperationException;

	/**
	 * Puts the value unless the map holds one for the key.
	 *
	 * @return the value the map already held, or null if the value was put
	 */
	V putIfAbsent(K key, V value) throws DistributedOperationException;

	/**
	 * Replaces the value of the key iff the value the map holds equals the old value.
	 *
	 * @return whether the value was replaced
	 */
	boolean replace(K key, V oldValue, V newValue) throws DistributedOperationException;

	/**
	 * Removes the entry of the key iff the value the map holds equals the given value.
	 *
	 * @return whether the entry was removed
	 */
	boolean remove(K key, V value) throws DistributedOperationException;

	/**
	 * Turns the keys or values of a distributed map into the form they are shared in, and back.
	 *
	 * @param <T> the type of the objects
	 * @param <S> the shared form: String for keys, byte[] for values
	 */
	interface Serializer<T, S> {

		/**
		 * Keys take a String form and values a byte[] form. deserialize must rebuild an object
		 * equal to the one serialized, because replace and remove compare with equals.
		 */
		S serialize(T value) throws DistributedOperationException;

		T deserialize(S serialized) throws DistributedOperationException;
	}

	/**
	 * A serializer that delegates parts of its objects to other serializers, its components.
	 */
	interface CompositeSerializer<T, S> extends Serializer<T, S> {

		/**
		 * Each component works in the value form, byte[], whatever part of the object it handles.
		 */
		List<Serializer<?, byte[]>> getComponentSerializers();
	}
}
