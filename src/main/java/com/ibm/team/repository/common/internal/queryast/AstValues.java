package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

import java.math.BigDecimal;
import java.util.Date;

import org.eclipse.emf.common.util.Enumerator;

/**
 * How query values compare. Values of the model and parameters are first brought to one form:
 * UUIDs and item handles to the UUID string (of the item id), dates to milliseconds, enumeration
 * literals to their int value and numbers to decimals.
 */
public class AstValues {

	private AstValues() {
	}

	/**
	 * The comparable form of a value.
	 */
	public static Object normalize(Object value) {
		if (value instanceof UUID) {
			return ((UUID) value).getUuidValue();
		}
		if (value instanceof IItemHandle) {
			UUID itemId = ((IItemHandle) value).getItemId();
			// A handle without an item id becomes null, which compares as larger than every value.
			return itemId == null ? null : itemId.getUuidValue();
		}
		if (value instanceof Date) {
			return Long.valueOf(((Date) value).getTime());
		}
		if (value instanceof Enumerator) {
			return new BigDecimal(((Enumerator) value).getValue());
		}
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			// Integer kinds convert exactly through longValue. Other numbers go through their
			// text, so 0.1d becomes 0.1 rather than its binary expansion.
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			return new BigDecimal(value.toString());
		}
		return value;
	}

	/**
	 * Compares two values in their comparable forms. Null is larger than every other value, so it
	 * comes last in ascending order. Values of different kinds compare by their text.
	 */
	@SuppressWarnings("unchecked")
	public static int compare(Object v1, Object v2) {
		Object n1 = normalize(v1);
		Object n2 = normalize(v2);
		if (n1 == null) {
			return n2 == null ? 0 : 1;
		}
		if (n2 == null) {
			return -1;
		}
		// Matching classes are required, and BigDecimal.compareTo ignores scale, so 2 and 2.00
		// compare equal.
		if (n1.getClass() == n2.getClass() && n1 instanceof Comparable) {
			return ((Comparable<Object>) n1).compareTo(n2);
		}
		// For example, BigDecimal 10 and String "9" compare as the texts "10" and "9", so 10 sorts
		// first.
		return n1.toString().compareTo(n2.toString());
	}
}
