// Stand-in for the com.ibm.juno REST framework (not served): the JSON serializer of beans, lists, arrays and maps.
package com.ibm.juno.core.json;

import com.ibm.juno.core.filter.PojoFilter;
import com.ibm.juno.core.serializer.SerializeException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes objects as JSON text: maps as objects, collections and arrays as arrays, numbers and
 * booleans as they are, other simple values as strings, and any other object as a bean, an object
 * of the values of its public getters, named as the properties. A value of the type a filter
 * handles is replaced by the filter's result first.
 */
public class JsonSerializer {

	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final List<PojoFilter<Object, Object>> filters = new ArrayList<PojoFilter<Object, Object>>();

	/**
	 * Properties set here are stored but never read by this stub's serializer, unlike Juno, whose
	 * serializer properties change the output.
	 */
	public JsonSerializer setProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}

	/**
	 * @param filterClasses {@link PojoFilter} classes, created with their constructor without arguments
	 */
	@SuppressWarnings("unchecked")
	public JsonSerializer addFilters(Class<?>... filterClasses) {
		for (Class<?> filterClass : filterClasses) {
			try {
				filters.add((PojoFilter<Object, Object>) filterClass.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Cannot create the filter " + filterClass.getName(), e); //$NON-NLS-1$
			}
		}
		return this;
	}

	public String serialize(Object o) throws SerializeException {
		StringBuilder out = new StringBuilder();
		write(o, out, new IdentityHashMap<Object, Object>());
		return out.toString();
	}

	private void write(Object o, StringBuilder out, Map<Object, Object> path) throws SerializeException {
		for (PojoFilter<Object, Object> filter : filters) {
			if (o != null && filter.getNormalClass().isInstance(o)) {
				o = filter.filter(o);
				break;
			}
		}
		if (o == null || o instanceof Number || o instanceof Boolean) {
			out.append(o);
			return;
		}
		if (o instanceof CharSequence || o instanceof Character || o instanceof Enum
				|| (o.getClass().getName().startsWith("java.") && !(o instanceof Map) && !(o instanceof Collection))) { //$NON-NLS-1$
			quote(o.toString(), out);
			return;
		}
		if (path.put(o, o) != null) {
			throw new SerializeException("Recursion at an object of " + o.getClass().getName()); //$NON-NLS-1$
		}
		if (o instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) o;
			writeObject(map, out, path);
		} else if (o instanceof Collection || o.getClass().isArray()) {
			Object[] values = o instanceof Collection ? ((Collection<?>) o).toArray() : new Object[Array.getLength(o)];
			if (!(o instanceof Collection)) {
				for (int i = 0; i < values.length; i++) {
					values[i] = Array.get(o, i);
				}
			}
			out.append('[');
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					out.append(',');
				}
				write(values[i], out, path);
			}
			out.append(']');
		} else {
			writeObject(beanProperties(o), out, path);
		}
		path.remove(o);
	}

	private void writeObject(Map<?, ?> map, StringBuilder out, Map<Object, Object> path) throws SerializeException {
		out.append('{');
		boolean first = true;
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (!first) {
				out.append(',');
			}
			first = false;
			quote(String.valueOf(entry.getKey()), out);
			out.append(':');
			write(entry.getValue(), out, path);
		}
		out.append('}');
	}

	/**
	 * @return the values of the bean's public getters by property name
	 */
	private static Map<String, Object> beanProperties(Object bean) throws SerializeException {
		Map<String, Object> values = new TreeMap<String, Object>();
		for (Method method : bean.getClass().getMethods()) {
			String name = method.getName();
			int prefix = name.startsWith("get") ? 3 : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0; //$NON-NLS-1$ //$NON-NLS-2$
			if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length > 0 || Modifier.isStatic(method.getModifiers())
					|| method.getDeclaringClass() == Object.class) {
				continue;
			}
			try {
				method.setAccessible(true);
				values.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), method.invoke(bean));
			} catch (InvocationTargetException e) {
				throw new SerializeException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new SerializeException(e);
			}
		}
		return values;
	}

	private static void quote(String s, StringBuilder out) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", Integer.valueOf(c))); //$NON-NLS-1$
			} else {
				out.append(c);
			}
		}
		out.append('"');
	}
}
