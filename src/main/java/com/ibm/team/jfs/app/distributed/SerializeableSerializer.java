/*
 * Turns values into bytes with ObjectOutputStream and back with an ObjectInputStream that resolves
 * classes through the class loader given at construction. If that loader does not know a class,
 * the default resolution is used. I/O failures and missing classes, in either direction, become
 * DistributedOperationException.
 */
package com.ibm.team.jfs.app.distributed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Shares serializable values in Java serialization, reading their classes through a class loader.
 */
public class SerializeableSerializer<T extends Serializable> implements IDistributedMap.Serializer<T, byte[]> {

	private final ClassLoader classLoader;

	public SerializeableSerializer(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public byte[] serialize(T value) throws DistributedOperationException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// try-with-resources closes, and thereby flushes, the object stream before toByteArray
		// reads the bytes.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new DistributedOperationException("The value could not be serialized", e); //$NON-NLS-1$
		}
		return bytes.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public T deserialize(byte[] serialized) throws DistributedOperationException {
		try (ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(serialized), classLoader)) {
			// The cast is unchecked, so a stream holding another class fails only where the caller
			// uses the value as T.
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new DistributedOperationException("The value could not be deserialized", e); //$NON-NLS-1$
		}
	}

	private static class LoaderObjectInputStream extends ObjectInputStream {
		private final ClassLoader classLoader;

		LoaderObjectInputStream(InputStream in, ClassLoader classLoader) throws IOException {
			super(in);
			this.classLoader = classLoader;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				// Passing false loads the class without initializing it.
				return Class.forName(desc.getName(), false, classLoader);
			} catch (ClassNotFoundException e) {
				// Falls back to ObjectInputStream's own class lookup when the given loader cannot
				// find the class.
				return super.resolveClass(desc);
			}
		}
	}
}
