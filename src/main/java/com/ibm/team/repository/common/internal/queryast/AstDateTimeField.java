/*
 * Builds predicates on a date-time property. Each method wraps its Date or parameter as an operand
 * and passes it, with an operator constant, to AstPredicate. The predicate is evaluated later
 * against each of the row's values. Literal dates are fixed when the query is built; parameter
 * forms read the run's parameter.
 */
package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;

import java.util.Date;

public class AstDateTimeField extends AstField implements IDateTimeField {

	public AstDateTimeField(AstQueryModel model, String name) {
		super(model, name);
	}

	public IPredicate _eq(Date value) {
		return compareLiteral(AstPredicate.EQ, value);
	}

	/**
	 * compareArgument throws IllegalArgumentException unless the argument is an AstOperand made by
	 * a query.
	 */
	public IPredicate _eq(IDateTimeInputArg value) {
		return compareArgument(AstPredicate.EQ, value);
	}

	public IPredicate _notEq(Date value) {
		return compareLiteral(AstPredicate.NOT_EQ, value);
	}

	/**
	 * Each date becomes a literal operand. A null element makes the test unknown rather than false
	 * when no other element matches.
	 */
	public IPredicate _in(Date[] values) {
		return AstPredicate.in(this, literals(values));
	}

	public IPredicate _gt(Date value) {
		return compareLiteral(AstPredicate.GT, value);
	}

	public IPredicate _gt(IDateTimeInputArg value) {
		return compareArgument(AstPredicate.GT, value);
	}

	public IPredicate _gtOrEq(Date value) {
		return compareLiteral(AstPredicate.GT_OR_EQ, value);
	}

	public IPredicate _gtOrEq(IDateTimeInputArg value) {
		return compareArgument(AstPredicate.GT_OR_EQ, value);
	}

	public IPredicate _lt(Date value) {
		return compareLiteral(AstPredicate.LT, value);
	}

	public IPredicate _lt(IDateTimeInputArg value) {
		return compareArgument(AstPredicate.LT, value);
	}

	public IPredicate _ltOrEq(Date value) {
		return compareLiteral(AstPredicate.LT_OR_EQ, value);
	}

	public IPredicate _ltOrEq(IDateTimeInputArg value) {
		return compareArgument(AstPredicate.LT_OR_EQ, value);
	}
}
