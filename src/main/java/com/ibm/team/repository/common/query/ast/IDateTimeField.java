package com.ibm.team.repository.common.query.ast;

import java.util.Date;

/**
 * A date and time property, compared to the millisecond.
 */
public interface IDateTimeField extends IField {

	/**
	 * Equal only to the millisecond: a stored 10:00:00.500 does not equal a given 10:00:00.000.
	 */
	IPredicate _eq(Date value);

	IPredicate _eq(IDateTimeInputArg value);

	IPredicate _notEq(Date value);

	/**
	 * Holds when the value equals one of the given values.
	 */
	IPredicate _in(Date[] values);

	IPredicate _gt(Date value);

	/**
	 * The argument forms take their value from the query's parameters.
	 */
	IPredicate _gt(IDateTimeInputArg value);

	IPredicate _gtOrEq(Date value);

	IPredicate _gtOrEq(IDateTimeInputArg value);

	IPredicate _lt(Date value);

	IPredicate _lt(IDateTimeInputArg value);

	IPredicate _ltOrEq(Date value);

	IPredicate _ltOrEq(IDateTimeInputArg value);
}
