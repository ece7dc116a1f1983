/*
 * Builds predicates on a boolean property, against a constant, a query parameter, or true or
 * false.
 */
package com.ibm.team.repository.common.query.ast;

/**
 * A boolean property.
 */
public interface IBooleanField extends IField {

	IPredicate _eq(Boolean value);

	IPredicate _eq(IBooleanInputArg value);

	IPredicate _isTrue();

	IPredicate _isFalse();
}
