package com.ibm.team.reports.common.oda.generic;

import com.ibm.team.reports.common.internal.dto.FilterDTO;
import com.ibm.team.reports.common.internal.dto.LogicalOperatorDTO;
import com.ibm.team.reports.common.internal.dto.RelationalOperatorDTO;
import com.ibm.team.reports.common.internal.dto.ReportsDtoFactory;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The filter text of an ADVANCED data set, parsed into filter DTOs. The text is comparisons
 * joined by "and" and "or" ("and" binds closer), with parentheses: a field, an operator (=, !=,
 * &lt;&gt;, &lt;, &gt;, &lt;=, &gt;=, like, not like, or in and not in with a parenthesized list) and values:
 * quoted texts ('a', '' for a quote), numbers, true or false, or names of filter parameters.
 * Field names are taken in lower case; values are kept as written.
 */
public class Filter {

	/**
	 * Splits a filter text into its tokens.
	 */
	public static class Tokenizer {

		private final String text;
		private int position;

		public Tokenizer(String text) {
			this.text = text;
		}

		/**
		 * The next token, or null at the end.
		 */
		public String next() throws ParseException {
			// Whitespace only separates tokens; it never ends up inside one except within quotes.
			while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
				position++;
			}
			if (position >= text.length()) {
				return null;
			}
			int start = position;
			char c = text.charAt(position);
			// A quoted text runs to the next lone quote; a doubled quote inside it is kept and
			// reading goes on. The token keeps its quotes as written: 'it''s' stays 'it''s'. A
			// missing end quote fails with the offset of the opening one.
			if (c == '\'') {
				position++;
				while (true) {
					if (position >= text.length()) {
						throw new ParseException(MessageFormat.format("Unterminated text in {0}", text), start); //$NON-NLS-1$
					}
					if (text.charAt(position++) == '\'') {
						if (position < text.length() && text.charAt(position) == '\'') {
							position++;
						} else {
							break;
						}
					}
				}
			} else if (c == '(' || c == ')' || c == ',' || c == '=') {
				position++;
			} else if (c == '<' || c == '>' || c == '!') {
				position++;
				if (position < text.length() && (text.charAt(position) == '=' || (c == '<' && text.charAt(position) == '>'))) {
					position++;
				}
			} else {
				// Any other run ends at whitespace or a special character, so a=1 gives a, = and
				// 1. The words of not in stay two tokens, which parseOperand joins.
				while (position < text.length() && !Character.isWhitespace(text.charAt(position)) && "()',=<>!".indexOf(text.charAt(position)) < 0) { //$NON-NLS-1$
					position++;
				}
			}
			return text.substring(start, position);
		}

		/**
		 * Whether the token names a field or a filter parameter.
		 */
		public static boolean isIdentifier(String token) {
			// Booleans are values, not names. Later characters may include dots, so qualified
			// names such as a.b pass; numbers fail the first test.
			if (token == null || token.isEmpty() || !Character.isJavaIdentifierStart(token.charAt(0)) || isBoolean(token)) {
				return false;
			}
			for (int i = 1; i < token.length(); i++) {
				char c = token.charAt(i);
				if (!Character.isJavaIdentifierPart(c) && c != '.') {
					return false;
				}
			}
			return true;
		}

		public static boolean isBoolean(String token) {
			return "true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private final List<String> tokens = new ArrayList<String>();
	private int index;

	private Filter(String text) throws ParseException {
		Tokenizer tokenizer = new Tokenizer(text);
		// The whole text is split before parsing, so an unterminated quote fails before any
		// grammar error.
		for (String token = tokenizer.next(); token != null; token = tokenizer.next()) {
			tokens.add(token);
		}
	}

	/**
	 * The filter of the text, or null when the text is empty.
	 */
	public static FilterDTO parse(String text) throws ParseException {
		Filter filter = new Filter(text);
		// Text of only whitespace also gives null.
		if (filter.tokens.isEmpty()) {
			return null;
		}
		FilterDTO result = filter.parseJunction("or"); //$NON-NLS-1$
		// Tokens left over, as in a = 1 ), are an error.
		if (filter.index < filter.tokens.size()) {
			throw filter.error();
		}
		return result;
	}

	/**
	 * The or level parses and-junctions as its operands, which is why and binds closer: a=1 or b=2
	 * and c=3 gives or(a=1, and(b=2, c=3)). A single operand comes back unwrapped.
	 */
	private FilterDTO parseJunction(String operator) throws ParseException {
		List<FilterDTO> operands = new ArrayList<FilterDTO>();
		do {
			operands.add(operator.equals("or") ? parseJunction("and") : parseOperand()); //$NON-NLS-1$ //$NON-NLS-2$
		} while (accept(operator));
		if (operands.size() == 1) {
			return operands.get(0);
		}
		LogicalOperatorDTO logical = ReportsDtoFactory.eINSTANCE.createLogicalOperatorDTO();
		logical.setOperator(operator);
		logical.getOperands().addAll(operands);
		return logical;
	}

	private FilterDTO parseOperand() throws ParseException {
		if (accept("(")) { //$NON-NLS-1$
			FilterDTO filter = parseJunction("or"); //$NON-NLS-1$
			expect(")"); //$NON-NLS-1$
			return filter;
		}
		String field = next();
		if (!Tokenizer.isIdentifier(field)) {
			throw error();
		}
		RelationalOperatorDTO relational = ReportsDtoFactory.eINSTANCE.createRelationalOperatorDTO();
		relational.setField(field.toLowerCase(Locale.ENGLISH));
		// Operators are lower-cased, so NOT LIKE becomes not like. A missing operator fails in
		// next().
		String operator = next().toLowerCase(Locale.ENGLISH);
		if (operator.equals("not")) { //$NON-NLS-1$
			operator = "not " + next().toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
		}
		relational.setOperator(operator);
		// A list needs at least one value: in () fails because value() refuses the parenthesis.
		if (operator.equals("in") || operator.equals("not in")) { //$NON-NLS-1$ //$NON-NLS-2$
			expect("("); //$NON-NLS-1$
			do {
				relational.getValues().add(value());
			} while (accept(",")); //$NON-NLS-1$
			expect(")"); //$NON-NLS-1$
		} else if (operator.matches("=|!=|<>|<|>|<=|>=|like|not like")) { //$NON-NLS-1$
			relational.getValues().add(value());
		} else {
			throw error();
		}
		return relational;
	}

	private String value() throws ParseException {
		String value = next();
		// Only list punctuation is refused here; otherwise the value is kept as written, quotes
		// included.
		if (value.equals("(") || value.equals(")") || value.equals(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw error();
		}
		return value;
	}

	private boolean accept(String token) {
		if (index < tokens.size() && tokens.get(index).equalsIgnoreCase(token)) {
			index++;
			return true;
		}
		return false;
	}

	private void expect(String token) throws ParseException {
		if (!accept(token)) {
			throw error();
		}
	}

	private String next() throws ParseException {
		if (index >= tokens.size()) {
			throw error();
		}
		return tokens.get(index++);
	}

	private ParseException error() {
		// The error offset is the index of the token, not of a character of the text.
		return new ParseException(MessageFormat.format("The filter is not understood at {0}", index < tokens.size() ? tokens.get(index) : "its end"), index); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
