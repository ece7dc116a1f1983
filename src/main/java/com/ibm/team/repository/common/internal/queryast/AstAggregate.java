package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.ISelectionElement;

/**
 * A selected column that aggregates a field's values over a group of rows: AVG, MIN, MAX, SUM,
 * COUNT or COUNT_DISTINCT.
 */
public class AstAggregate implements ISelectionElement {

	private final String function;
	private final AstField field;

	/**
	 * Package-private, so aggregates are made only in this package.
	 */
	AstAggregate(String function, AstField field) {
		this.function = function;
		this.field = field;
	}

	public String getFunction() {
		return function;
	}

	public AstField getField() {
		return field;
	}

	@Override
	public String toString() {
		// Prints the function around the field, e.g. COUNT(m.name) when the model prints as m.
		return function + "(" + field + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
