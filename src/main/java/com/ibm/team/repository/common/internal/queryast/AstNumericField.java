/*
 * Builds predicates on a numeric property from literal numbers only, with no parameter forms. Each
 * becomes an AstPredicate comparison or in-test that is evaluated later against the row's values.
 */
package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IPredicate;

public class AstNumericField extends AstField implements INumericField {

	public AstNumericField(AstQueryModel model, String name) {
		super(model, name);
	}

	public IPredicate _eq(Number value) {
		return compareLiteral(AstPredicate.EQ, value);
	}

	/**
	 * A null number gives a null operand, so every value tests unknown and the row never passes
	 * the filter.
	 */
	public IPredicate _notEq(Number value) {
		return compareLiteral(AstPredicate.NOT_EQ, value);
	}

	public IPredicate _gt(Number value) {
		return compareLiteral(AstPredicate.GT, value);
	}

	public IPredicate _gtOrEq(Number value) {
		return compareLiteral(AstPredicate.GT_OR_EQ, value);
	}

	public IPredicate _lt(Number value) {
		return compareLiteral(AstPredicate.LT, value);
	}

	public IPredicate _ltOrEq(Number value) {
		return compareLiteral(AstPredicate.LT_OR_EQ, value);
	}

	public IPredicate _in(Number[] values) {
		return AstPredicate.in(this, literals(values));
	}
}
