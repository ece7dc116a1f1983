// Stand-in for the com.ibm.juno REST framework (not served): a filter that replaces a value while it is serialized.
package com.ibm.juno.core.filter;

import com.ibm.juno.core.serializer.SerializeException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Replaces a value of type T by one of type S when it is serialized.
 *
 * @param <T> the type of the values filtered
 * @param <S> the type they are serialized as
 */
public abstract class PojoFilter<T, S> {

	public abstract S filter(T o) throws SerializeException;

	/**
	 * @return the type of the values filtered, the first type argument of the subclass
	 */
	public Class<?> getNormalClass() {
		for (Class<?> c = getClass(); c != PojoFilter.class; c = c.getSuperclass()) {
			Type type = c.getGenericSuperclass();
			if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == PojoFilter.class) {
				Type normal = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (normal instanceof Class) {
					return (Class<?>) normal;
				}
			}
		}
		return Object.class;
	}
}
