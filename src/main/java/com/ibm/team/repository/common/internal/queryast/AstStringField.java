/*
 * Builds filter predicates on a string property of a query model node: equality, inequality,
 * pattern match and membership. Each test comes in two forms, one taking plain String literals and
 * one taking IString operands, which the inherited helpers turn into predicate operands.
 */
package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.query.ast.IStringField;

public class AstStringField extends AstField implements IStringField {

	public AstStringField(AstQueryModel model, String name) {
		super(model, name);
	}

	public IPredicate _eq(String value) {
		return compareLiteral(AstPredicate.EQ, value);
	}

	public IPredicate _eq(IString value) {
		return compareArgument(AstPredicate.EQ, value);
	}

	public IPredicate _notEq(String value) {
		return compareLiteral(AstPredicate.NOT_EQ, value);
	}

	public IPredicate _notEq(IString value) {
		return compareArgument(AstPredicate.NOT_EQ, value);
	}

	/**
	 * _like and _ignoreCaseLike build the same like predicate and differ only in its last flag,
	 * which is false here and true in the ignore-case pair.
	 */
	public IPredicate _like(String pattern) {
		return AstPredicate.like(this, AstOperand.literal(pattern), false);
	}

	public IPredicate _like(IString pattern) {
		return AstPredicate.like(this, operand(pattern), false);
	}

	public IPredicate _ignoreCaseLike(String pattern) {
		return AstPredicate.like(this, AstOperand.literal(pattern), true);
	}

	public IPredicate _ignoreCaseLike(IString pattern) {
		return AstPredicate.like(this, operand(pattern), true);
	}

	public IPredicate _in(String... values) {
		return AstPredicate.in(this, literals(values));
	}

	public IPredicate _in(IString[] values) {
		return AstPredicate.in(this, operands(values));
	}
}
