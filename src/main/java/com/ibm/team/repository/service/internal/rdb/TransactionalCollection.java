/*
 * An immutable set with copy-on-write changes: add and remove each copy the elements into a new
 * LinkedHashSet, change the copy and wrap it in a new instance, so the receiver never changes and
 * insertion order is kept. The nested serializer turns a collection into bytes and back through a
 * serializer for single elements. It writes the element count, then each element's byte length and
 * bytes, and reads them back in the same order into a new set.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An unchangeable set of elements kept in a transactional cache: adding or removing gives a new
 * collection, which the transaction then puts in the cache.
 */
public final class TransactionalCollection<T> {

	private final Set<T> elements;

	private TransactionalCollection(Set<T> elements) {
		// Every caller here passes a fresh set built just for this instance, so no one else holds
		// a changeable reference to it.
		this.elements = Collections.unmodifiableSet(elements);
	}

	public static <T> TransactionalCollection<T> newCollection(Collection<T> elements) {
		// Copying into a LinkedHashSet drops duplicates and keeps the order of first appearance,
		// so [a, b, a] becomes {a, b}.
		return new TransactionalCollection<T>(new LinkedHashSet<T>(elements));
	}

	public TransactionalCollection<T> add(T element) {
		// Adding an element already present still returns a new instance with the same elements.
		Set<T> copy = new LinkedHashSet<T>(elements);
		copy.add(element);
		return new TransactionalCollection<T>(copy);
	}

	public TransactionalCollection<T> remove(T element) {
		Set<T> copy = new LinkedHashSet<T>(elements);
		// Removing an absent element returns a new instance with the same elements.
		copy.remove(element);
		return new TransactionalCollection<T>(copy);
	}

	public Collection<T> elements() {
		// Returns the unmodifiable view, so a caller that tries to change it gets
		// UnsupportedOperationException.
		return elements;
	}

	/**
	 * Shares a collection as the count of its elements followed by each element's length and bytes.
	 */
	public static class TransactionalCollectionSerializer<T> implements IDistributedMap.Serializer<TransactionalCollection<T>, byte[]> {

		private final IDistributedMap.Serializer<T, byte[]> elementSerializer;

		public TransactionalCollectionSerializer(IDistributedMap.Serializer<T, byte[]> elementSerializer) {
			this.elementSerializer = elementSerializer;
		}

		public byte[] serialize(TransactionalCollection<T> value) throws DistributedOperationException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			try {
				// Two elements of 3 and 5 bytes give 4 + (4 + 3) + (4 + 5) = 20 bytes.
				out.writeInt(value.elements.size());
				for (T element : value.elements) {
					byte[] serialized = elementSerializer.serialize(element);
					out.writeInt(serialized.length);
					out.write(serialized);
				}
				out.flush();
			} catch (IOException e) {
				throw new DistributedOperationException(e.getMessage(), e);
			}
			return bytes.toByteArray();
		}

		public TransactionalCollection<T> deserialize(byte[] serialized) throws DistributedOperationException {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized));
			Set<T> elements = new LinkedHashSet<T>();
			try {
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					// The length prefix sizes the buffer; if fewer bytes remain, readFully throws
					// EOFException, which is wrapped below.
					byte[] element = new byte[in.readInt()];
					in.readFully(element);
					// Elements whose bytes deserialize to equal values collapse into one.
					elements.add(elementSerializer.deserialize(element));
				}
			} catch (IOException e) {
				throw new DistributedOperationException(e.getMessage(), e);
			}
			return new TransactionalCollection<T>(elements);
		}
	}
}
