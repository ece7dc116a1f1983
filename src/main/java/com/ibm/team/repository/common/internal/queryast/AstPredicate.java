package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IPredicate;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A condition of a query, evaluated in the way of SQL: a comparison with a null value is unknown
 * (null), and a row passes the filter only when the condition is true. A condition on a path
 * through many-valued properties holds when it holds for one of the values.
 */
public abstract class AstPredicate implements IPredicate {

	/**
	 * These codes index OPERATOR_NAMES, so the two must stay in the same order.
	 */
	public static final int EQ = 0;
	public static final int NOT_EQ = 1;
	public static final int GT = 2;
	public static final int GT_OR_EQ = 3;
	public static final int LT = 4;
	public static final int LT_OR_EQ = 5;

	private static final String[] OPERATOR_NAMES = { "=", "<>", ">", ">=", "<", "<=" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/**
	 * True, false, or null when unknown.
	 */
	public abstract Boolean evaluate(IAstEvaluationContext context) throws TeamRepositoryException;

	public IPredicate _and(IPredicate other) {
		// The other predicate must be an AstPredicate, or the cast fails. For "and", false is the
		// value that decides.
		return new Junction(this, (AstPredicate) other, Boolean.FALSE, "and"); //$NON-NLS-1$
	}

	public IPredicate _or(IPredicate other) {
		return new Junction(this, (AstPredicate) other, Boolean.TRUE, "or"); //$NON-NLS-1$
	}

	public IPredicate _not() {
		return new Not(this);
	}

	/**
	 * The source compared with the operand by one of the operators above.
	 */
	public static AstPredicate comparison(IAstValueSource source, int operator, AstOperand operand) {
		return new Comparison(source, operator, operand);
	}

	/**
	 * The source matched against an SQL like pattern.
	 */
	public static AstPredicate like(IAstValueSource source, AstOperand pattern, boolean ignoreCase) {
		return new Like(source, pattern, ignoreCase);
	}

	/**
	 * The source equal to one of the operands.
	 */
	public static AstPredicate in(IAstValueSource source, AstOperand[] operands) {
		return new In(source, operands);
	}

	public static AstPredicate isNull(IAstValueSource source) {
		return new IsNull(source);
	}

	/**
	 * Holds when the test holds for one of the source's values; unknown when it holds for none but
	 * is unknown for one.
	 */
	private static abstract class ValueTest extends AstPredicate {
		protected final IAstValueSource source;

		ValueTest(IAstValueSource source) {
			this.source = source;
		}

		@Override
		public Boolean evaluate(IAstEvaluationContext context) throws TeamRepositoryException {
			List<Object> values = source.getValues(context);
			// Starts as false, so an empty many-valued path gives false, not unknown.
			Boolean result = Boolean.FALSE;
			for (Object value : values) {
				Boolean test = test(value, context);
				if (Boolean.TRUE.equals(test)) {
					return Boolean.TRUE;
				}
				// An unknown result is remembered, but the loop keeps looking, because a later
				// value may still give true.
				if (test == null) {
					result = null;
				}
			}
			return result;
		}

		abstract Boolean test(Object value, IAstEvaluationContext context);
	}

	private static class Comparison extends ValueTest {
		private final int operator;
		private final AstOperand operand;

		Comparison(IAstValueSource source, int operator, AstOperand operand) {
			super(source);
			this.operator = operator;
			this.operand = operand;
		}

		@Override
		Boolean test(Object value, IAstEvaluationContext context) {
			Object other = operand.getValue(context);
			// A comparison with null is unknown for every operator, NOT_EQ included, as in SQL.
			if (value == null || other == null) {
				return null;
			}
			int c = AstValues.compare(value, other);
			switch (operator) {
			case EQ:
				return Boolean.valueOf(c == 0);
			case NOT_EQ:
				return Boolean.valueOf(c != 0);
			case GT:
				return Boolean.valueOf(c > 0);
			case GT_OR_EQ:
				return Boolean.valueOf(c >= 0);
			case LT:
				return Boolean.valueOf(c < 0);
			default:
				return Boolean.valueOf(c <= 0);
			}
		}

		@Override
		public String toString() {
			return source + " " + OPERATOR_NAMES[operator] + " " + operand; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static class Like extends ValueTest {
		private final AstOperand pattern;
		private final boolean ignoreCase;

		Like(IAstValueSource source, AstOperand pattern, boolean ignoreCase) {
			super(source);
			this.pattern = pattern;
			this.ignoreCase = ignoreCase;
		}

		@Override
		Boolean test(Object value, IAstEvaluationContext context) {
			Object likePattern = pattern.getValue(context);
			if (value == null || likePattern == null) {
				return null;
			}
			// The match runs on the value's text, so non-string values match on their toString
			// form.
			String text = value.toString();
			String patternText = likePattern.toString();
			if (ignoreCase) {
				// Locale.ROOT keeps case folding independent of the default locale. In a Turkish
				// locale, for example, 'I' would lower-case to a dotless i.
				text = text.toLowerCase(Locale.ROOT);
				patternText = patternText.toLowerCase(Locale.ROOT);
			}
			// matches() requires the whole text to match. So "ab%" matches "abc" but not "xabc".
			return Boolean.valueOf(toRegex(patternText).matcher(text).matches());
		}

		/**
		 * '%' matches any run of characters and '_' any one character; every other character
		 * stands for itself.
		 */
		private static Pattern toRegex(String likePattern) {
			StringBuilder regex = new StringBuilder();
			// Runs of ordinary characters are quoted, so regex metacharacters stand for
			// themselves. For example, "a.b%" becomes the quoted "a.b" followed by ".*".
			StringBuilder literal = new StringBuilder();
			for (int i = 0; i < likePattern.length(); i++) {
				char c = likePattern.charAt(i);
				if (c == '%' || c == '_') {
					if (literal.length() > 0) {
						regex.append(Pattern.quote(literal.toString()));
						literal.setLength(0);
					}
					regex.append(c == '%' ? ".*" : "."); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					literal.append(c);
				}
			}
			if (literal.length() > 0) {
				regex.append(Pattern.quote(literal.toString()));
			}
			// DOTALL lets '%' and '_' match line breaks as well.
			return Pattern.compile(regex.toString(), Pattern.DOTALL);
		}

		@Override
		public String toString() {
			return source + (ignoreCase ? " ignoreCaseLike " : " like ") + pattern; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static class In extends ValueTest {
		private final AstOperand[] operands;

		In(IAstValueSource source, AstOperand[] operands) {
			super(source);
			this.operands = operands;
		}

		@Override
		Boolean test(Object value, IAstEvaluationContext context) {
			// A null value is unknown even when there are no operands.
			if (value == null) {
				return null;
			}
			Boolean result = Boolean.FALSE;
			for (AstOperand operand : operands) {
				Object other = operand.getValue(context);
				// As in SQL, "x in (1, null)" is unknown rather than false when x is not 1.
				if (other == null) {
					result = null;
				} else if (AstValues.compare(value, other) == 0) {
					return Boolean.TRUE;
				}
			}
			return result;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder().append(source).append(" in ("); //$NON-NLS-1$
			for (int i = 0; i < operands.length; i++) {
				sb.append(i == 0 ? "" : ", ").append(operands[i]); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return sb.append(')').toString();
		}
	}

	private static class IsNull extends AstPredicate {
		private final IAstValueSource source;

		IsNull(IAstValueSource source) {
			this.source = source;
		}

		/**
		 * Holds when one of the values is null, or when a many-valued path has no values.
		 */
		@Override
		public Boolean evaluate(IAstEvaluationContext context) throws TeamRepositoryException {
			List<Object> values = source.getValues(context);
			// Never unknown. A path with no values counts as null.
			return Boolean.valueOf(values.isEmpty() || values.contains(null));
		}

		@Override
		public String toString() {
			return source + " is null"; //$NON-NLS-1$
		}
	}

	/**
	 * "and" or "or": the first operand that evaluates to the deciding value decides; otherwise
	 * the result is unknown if an operand is, else the other value.
	 */
	private static class Junction extends AstPredicate {
		private final AstPredicate left;
		private final AstPredicate right;
		private final Boolean deciding;
		private final String operator;

		Junction(AstPredicate left, AstPredicate right, Boolean deciding, String operator) {
			this.left = left;
			this.right = right;
			this.deciding = deciding;
			this.operator = operator;
		}

		@Override
		public Boolean evaluate(IAstEvaluationContext context) throws TeamRepositoryException {
			Boolean l = left.evaluate(context);
			// When the left side decides, the right side is never evaluated. For "and": false with
			// anything is false; unknown with false is false; unknown with true is unknown.
			if (deciding.equals(l)) {
				return deciding;
			}
			Boolean r = right.evaluate(context);
			if (deciding.equals(r)) {
				return deciding;
			}
			return l == null || r == null ? null : Boolean.valueOf(!deciding.booleanValue());
		}

		@Override
		public String toString() {
			return "(" + left + " " + operator + " " + right + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	private static class Not extends AstPredicate {
		private final AstPredicate predicate;

		Not(AstPredicate predicate) {
			this.predicate = predicate;
		}

		@Override
		public Boolean evaluate(IAstEvaluationContext context) throws TeamRepositoryException {
			Boolean value = predicate.evaluate(context);
			// The negation of unknown stays unknown.
			return value == null ? null : Boolean.valueOf(!value.booleanValue());
		}

		@Override
		public String toString() {
			return "not " + predicate; //$NON-NLS-1$
		}
	}
}
