/*
 * Builds equality tests on an enumeration property, boxing the int as an Integer literal operand.
 */
package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IPredicate;

public class AstEnumField extends AstField implements IEnumField {

	public AstEnumField(AstQueryModel model, String name) {
		super(model, name);
	}

	public IPredicate _eq(int value) {
		return compareLiteral(AstPredicate.EQ, Integer.valueOf(value));
	}
}
