/*
 * Builds filter predicates on a UUID property of a query model node: equality against a UUID
 * literal or an IUUID operand, and membership, which takes only an array of IUUID operands.
 */
package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IUUID;
import com.ibm.team.repository.common.query.ast.IUUIDField;

public class AstUUIDField extends AstField implements IUUIDField {

	public AstUUIDField(AstQueryModel model, String name) {
		super(model, name);
	}

	public IPredicate _eq(UUID value) {
		return compareLiteral(AstPredicate.EQ, value);
	}

	public IPredicate _eq(IUUID value) {
		return compareArgument(AstPredicate.EQ, value);
	}

	public IPredicate _in(IUUID[] values) {
		return AstPredicate.in(this, operands(values));
	}
}
