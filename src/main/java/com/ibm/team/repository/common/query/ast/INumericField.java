package com.ibm.team.repository.common.query.ast;

/**
 * A numeric property.
 */
public interface INumericField extends IField {

	/**
	 * Numeric fields take only fixed values; they have no parameter overloads.
	 */
	IPredicate _eq(Number value);

	IPredicate _notEq(Number value);

	IPredicate _gt(Number value);

	IPredicate _gtOrEq(Number value);

	IPredicate _lt(Number value);

	IPredicate _ltOrEq(Number value);

	/**
	 * Holds when the value equals one of the given values.
	 */
	IPredicate _in(Number[] values);
}
