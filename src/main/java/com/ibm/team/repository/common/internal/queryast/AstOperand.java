package com.ibm.team.repository.common.internal.queryast;

/**
 * The right-hand side of a comparison: a value fixed in the query or a parameter of the run.
 */
public abstract class AstOperand {

	/**
	 * Parameter operands read their argument from the context. A literal ignores it.
	 */
	public abstract Object getValue(IAstEvaluationContext context);

	/**
	 * An operand for a value given when the query was built.
	 */
	public static AstOperand literal(final Object value) {
		return new AstOperand() {
			// Held as given, not normalized. Comparisons normalize both sides.
			public Object getValue(IAstEvaluationContext context) {
				return value;
			}

			@Override
			public String toString() {
				return String.valueOf(value);
			}
		};
	}
}
