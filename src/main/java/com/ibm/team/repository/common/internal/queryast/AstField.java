package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;

import java.util.ArrayList;
import java.util.List;

/**
 * A property of the objects of a query model node, holding values of one kind.
 */
public abstract class AstField implements IField, IAstValueSource {

	private final AstQueryModel model;
	private final String name;

	protected AstField(AstQueryModel model, String name) {
		this.model = model;
		this.name = name;
	}

	public AstQueryModel getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	/**
	 * The property's values on each object of the model node in the row.
	 */
	public List<Object> getValues(IAstEvaluationContext context) throws TeamRepositoryException {
		List<Object> result = new ArrayList<Object>();
		for (Object owner : model.getValues(context)) {
			// An owner may add several values, so the list runs flat across owners.
			AstQueryModel.addPropertyValues(owner, name, context, result);
		}
		return result;
	}

	/**
	 * The first of the values in the row, or null when there is none.
	 */
	public Object getValue(IAstEvaluationContext context) throws TeamRepositoryException {
		List<Object> values = getValues(context);
		// Null both when there is no value and when the first value is null.
		return values.isEmpty() ? null : values.get(0);
	}

	public IPredicate _isNull() {
		return AstPredicate.isNull(this);
	}

	protected IPredicate compareLiteral(int operator, Object value) {
		return AstPredicate.comparison(this, operator, AstOperand.literal(value));
	}

	protected IPredicate compareArgument(int operator, Object arg) {
		return AstPredicate.comparison(this, operator, operand(arg));
	}

	/**
	 * The operand of an argument made by a query.
	 */
	protected static AstOperand operand(Object arg) {
		// Only arguments made by a query are AstOperand. Other implementations of the argument
		// interfaces are rejected.
		if (!(arg instanceof AstOperand)) {
			throw new IllegalArgumentException("Not an argument of a query: " + arg); //$NON-NLS-1$
		}
		return (AstOperand) arg;
	}

	/**
	 * One literal per value, in order. An empty array gives no operands.
	 */
	protected static AstOperand[] literals(Object[] values) {
		AstOperand[] operands = new AstOperand[values.length];
		for (int i = 0; i < values.length; i++) {
			operands[i] = AstOperand.literal(values[i]);
		}
		return operands;
	}

	protected static AstOperand[] operands(Object[] args) {
		AstOperand[] operands = new AstOperand[args.length];
		for (int i = 0; i < args.length; i++) {
			// Fails on the first argument that is not an AstOperand.
			operands[i] = operand(args[i]);
		}
		return operands;
	}

	@Override
	public String toString() {
		return model + "." + name; //$NON-NLS-1$
	}
}
