/*
 * Holds one shared table from each value type that serializers write as a single string to the
 * handler that converts it both ways. The table is filled once when INSTANCE is built and only
 * read after that. getHandler gives null for a type with no entry, so check isPrimitive first.
 */
package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.DateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The value types serializers write as single values, with the handler that writes each.
 */
public interface IPrimitiveRegistry {

	IPrimitiveRegistry INSTANCE = new IPrimitiveRegistry() {
		// Lookup is by exact class, so a subclass of a listed type has no entry unless it is put
		// itself, as Timestamp is.
		private final Map<Class, IPrimitiveHandler> handlers = new HashMap<Class, IPrimitiveHandler>();
		{
			for (final Class type : new Class[] { String.class, Boolean.class, Character.class, Byte.class, Short.class,
					Integer.class, Long.class, Float.class, Double.class, java.math.BigInteger.class,
					java.math.BigDecimal.class, UUID.class }) {
				// The handler captures the loop's type, so stringToObject picks its parse by
				// comparing against it.
				handlers.put(type, new IPrimitiveHandler() {
					public String objectToString(Object value) {
						return value.toString();
					}

					public Object stringToObject(String value) throws SerializeException {
						try {
							if (type == String.class) {
								return value;
							}
							if (type == Character.class) {
								// Only the first character of the text is kept; empty text throws
								// and ends up as a SerializeException.
								return Character.valueOf(value.charAt(0));
							}
							if (type == java.math.BigInteger.class || type == java.math.BigDecimal.class) {
								return type.getConstructor(String.class).newInstance(value);
							}
							// The remaining types are parsed through their static valueOf(String),
							// found by reflection; for Integer, "42" gives 42.
							return type.getMethod("valueOf", String.class).invoke(null, value); //$NON-NLS-1$
						} catch (Exception e) {
							// Any failure, reflective or parsing, becomes a SerializeException
							// whose message is the text that could not be read.
							throw new SerializeException(value, e);
						}
					}
				});
			}
			IPrimitiveHandler date = new IPrimitiveHandler() {
				public String objectToString(Object value) {
					return DateUtils.formatTimeRFC3339((Date) value);
				}

				public Object stringToObject(String value) throws SerializeException {
					try {
						return DateUtils.parseTimeRFC3339(value);
					} catch (java.text.ParseException e) {
						throw new SerializeException(value, e);
					}
				}
			};
			handlers.put(Date.class, date);
			handlers.put(java.sql.Timestamp.class, date);
		}

		public boolean isPrimitive(Class type) {
			return handlers.containsKey(type);
		}

		public IPrimitiveHandler getHandler(Class type) {
			return handlers.get(type);
		}
	};

	boolean isPrimitive(Class type);

	IPrimitiveHandler getHandler(Class type);
}
