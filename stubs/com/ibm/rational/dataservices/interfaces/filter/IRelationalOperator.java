/*
 * Stand-in for the reportable REST framework com.ibm.rational.dataservices (the maker's, not served):
 * written from the calls the reports service makes.
 */
package com.ibm.rational.dataservices.interfaces.filter;

import com.ibm.rational.dataservices.interfaces.IFieldDefinition;

/**
 * A condition: field, operator and value.
 */
public interface IRelationalOperator {

	enum RelationalOperator {
		EQ("="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">="); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

		private final String symbol;

		RelationalOperator(String symbol) {
			this.symbol = symbol;
		}

		public String getSymbol() {
			return symbol;
		}
	}

	IFieldDefinition getField();

	RelationalOperator getOperator();

	/**
	 * The value as written, without quotes.
	 */
	String getValue();
}
