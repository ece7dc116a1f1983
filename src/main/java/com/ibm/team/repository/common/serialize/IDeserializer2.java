package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;

/**
 * Reads what an {@link ISerializer2} of the same media type writes.
 */
public interface IDeserializer2 {

	/**
	 * Creates the deserializer for a media type; a null registry reads primitives as JSON holds
	 * them.
	 */
	interface Factory {
		IDeserializer2 newInstance(MediaType mType, IPrimitiveRegistry registry);
	}

	Factory FACTORY = new Factory() {
		public IDeserializer2 newInstance(MediaType mType, IPrimitiveRegistry registry) {
			// Only JSON is read. Any other media type fails when the deserializer is made, not
			// while reading.
			if (mType != MediaType.JSON) {
				throw new UnsupportedOperationException("No deserializer for " + mType); //$NON-NLS-1$
			}
			return new IDeserializer2() {
				public Throwable deserializeException(Reader reader, ClassLoader loader, Class<? extends Throwable> fallback)
						throws IOException {
					return toThrowable(JSONObject.parse(reader), loader, fallback);
				}

				private Throwable toThrowable(JSONObject error, ClassLoader loader, Class<? extends Throwable> fallback) {
					// A missing object, or a message that is not a string, means there is no
					// error. This null also ends the walk down nested errors.
					if (error == null || !(error.get("errorMessage") instanceof String)) { //$NON-NLS-1$
						return null;
					}
					// the serializer escapes the message as HTML text
					String message = ((String) error.get("errorMessage")).replace("&#x2F;", "/").replace("&#x27;", "'") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
					// The replacements above undo &amp; last, so escaped text such as &amp;lt;
					// comes back as &lt; and not as <.
					Throwable result;
					try {
						// initialize is false, so naming a class runs none of its static code. A
						// null or unknown class name, a type that is not a Throwable, or a type
						// with no public String constructor all go to the fallback.
						Class<?> type = Class.forName((String) error.get("errorClass"), false, loader); //$NON-NLS-1$
						Constructor<?> constructor = type.asSubclass(Throwable.class).getConstructor(String.class);
						result = (Throwable) constructor.newInstance(message);
					} catch (Exception e) {
						try {
							// If the fallback has no public String constructor either, a
							// TeamRepositoryException is made directly.
							result = (fallback != null ? fallback : TeamRepositoryException.class).getConstructor(String.class).newInstance(message);
						} catch (Exception e2) {
							result = new TeamRepositoryException(message);
						}
					}
					Object nested = error.get("nestedError"); //$NON-NLS-1$
					if (nested instanceof JSONObject) {
						// Nested errors are read with the same loader and fallback, to any depth.
						Throwable cause = toThrowable((JSONObject) nested, loader, fallback);
						// A constructor may already have set a cause, and initCause would then
						// throw, so in that case the nested error is dropped.
						if (cause != null && result.getCause() == null) {
							result.initCause(cause);
						}
					}
					return result;
				}
			};
		}
	};

	/**
	 * @param fallback the type made when the named exception class cannot be made; null for
	 *            {@link TeamRepositoryException}
	 * @return the exception the reader's error object describes, or null when it describes none
	 */
	Throwable deserializeException(Reader reader, ClassLoader loader, Class<? extends Throwable> fallback) throws IOException;
}
