package com.ibm.team.repository.common.query.ast;

/**
 * A property whose values are the literals of an enumeration, compared by their int values.
 */
public interface IEnumField extends IField {

	/**
	 * Takes the literal's int value, not the literal itself.
	 */
	IPredicate _eq(int value);
}
