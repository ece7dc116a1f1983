package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;

/**
 * A parameter of a query: its value is the run's parameter at its index, the order in which the
 * query made its arguments.
 */
public class AstInputArg extends AstOperand implements IStringInputArg, IUUIDInputArg, IItemHandleInputArg, IDateTimeInputArg, IBooleanInputArg {

	private final int index;

	public AstInputArg(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public Object getValue(IAstEvaluationContext context) {
		// The value is looked up at run time, so one query can run with different parameters.
		return context.getParameter(index);
	}

	@Override
	public String toString() {
		// Printed as a question mark and the index, e.g. ?2 for index 2.
		return "?" + index; //$NON-NLS-1$
	}
}
