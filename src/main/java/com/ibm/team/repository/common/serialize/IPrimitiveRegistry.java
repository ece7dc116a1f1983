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
		private final Map<Class, IPrimitiveHandler> handlers = new HashMap<Class, IPrimitiveHandler>();
		{
			IPrimitiveHandler plain = new IPrimitiveHandler() {
				public String objectToString(Object value) {
					return value.toString();
				}
			};
			for (Class type : new Class[] { String.class, Boolean.class, Character.class, Byte.class, Short.class,
					Integer.class, Long.class, Float.class, Double.class, java.math.BigInteger.class,
					java.math.BigDecimal.class, UUID.class }) {
				handlers.put(type, plain);
			}
			IPrimitiveHandler date = new IPrimitiveHandler() {
				public String objectToString(Object value) {
					return DateUtils.formatTimeRFC3339((Date) value);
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
