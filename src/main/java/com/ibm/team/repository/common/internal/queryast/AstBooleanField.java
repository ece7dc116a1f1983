/*
 * Builds equality predicates on a boolean property, comparing it with a literal or with a query
 * parameter.
 */
package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;

public class AstBooleanField extends AstField implements IBooleanField {

	public AstBooleanField(AstQueryModel model, String name) {
		super(model, name);
	}

	public IPredicate _eq(Boolean value) {
		return compareLiteral(AstPredicate.EQ, value);
	}

	public IPredicate _eq(IBooleanInputArg value) {
		return compareArgument(AstPredicate.EQ, value);
	}

	/**
	 * These are literal equality tests, so a null value tests unknown, not false, and the row
	 * fails the filter either way.
	 */
	public IPredicate _isTrue() {
		return compareLiteral(AstPredicate.EQ, Boolean.TRUE);
	}

	public IPredicate _isFalse() {
		return compareLiteral(AstPredicate.EQ, Boolean.FALSE);
	}
}
