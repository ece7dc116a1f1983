// Stand-in for the com.ibm.juno REST framework (not served): the converter that walks into a result along the rest of the path.
package com.ibm.juno.server.converters;

import com.ibm.juno.server.RestRequest;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Replaces a method's result by the value the rest of the path names in it: each segment is a key
 * of a map, an index of a list or array, or a property of a bean. A name that leads nowhere gives null.
 */
public class Traversable {

	public Object convert(RestRequest req, Object o) throws Exception {
		for (String segment : req.getPathRemainder().split("/")) { //$NON-NLS-1$
			if (o == null || segment.length() == 0) {
				continue;
			}
			if (o instanceof Map) {
				o = ((Map<?, ?>) o).get(segment);
			} else if (o instanceof List || o.getClass().isArray()) {
				int index;
				try {
					index = Integer.parseInt(segment);
				} catch (NumberFormatException e) {
					return null;
				}
				int size = o instanceof List ? ((List<?>) o).size() : Array.getLength(o);
				o = index < 0 || index >= size ? null : o instanceof List ? ((List<?>) o).get(index) : Array.get(o, index);
			} else {
				o = property(o, Character.toUpperCase(segment.charAt(0)) + segment.substring(1));
			}
		}
		return o;
	}

	private static Object property(Object bean, String name) throws Exception {
		for (Method method : bean.getClass().getMethods()) {
			if (method.getParameterTypes().length == 0 && (method.getName().equals("get" + name) || method.getName().equals("is" + name))) { //$NON-NLS-1$ //$NON-NLS-2$
				method.setAccessible(true);
				return method.invoke(bean);
			}
		}
		return null;
	}
}
