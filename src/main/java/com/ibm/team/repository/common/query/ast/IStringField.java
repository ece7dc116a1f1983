package com.ibm.team.repository.common.query.ast;

/**
 * A string property.
 */
public interface IStringField extends IField {

	IPredicate _eq(String value);

	/**
	 * The IString forms take a value given when the query runs, such as an argument from
	 * newStringArg.
	 */
	IPredicate _eq(IString value);

	IPredicate _notEq(String value);

	IPredicate _notEq(IString value);

	/**
	 * Holds when the value matches the pattern, where '%' stands for any run of characters and
	 * '_' for any one character.
	 */
	IPredicate _like(String pattern);

	IPredicate _like(IString pattern);

	/**
	 * As {@link #_like(String)}, with upper and lower case taken as the same.
	 */
	IPredicate _ignoreCaseLike(String pattern);

	IPredicate _ignoreCaseLike(IString pattern);

	/**
	 * Holds when the value equals one of the given values.
	 */
	IPredicate _in(String... values);

	/**
	 * Takes run-time values, unlike the fixed strings of the varargs form.
	 */
	IPredicate _in(IString[] values);
}
