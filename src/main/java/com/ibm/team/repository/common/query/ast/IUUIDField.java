package com.ibm.team.repository.common.query.ast;

import com.ibm.team.repository.common.UUID;

/**
 * A UUID property.
 */
public interface IUUIDField extends IField {

	IPredicate _eq(UUID value);

	/**
	 * Takes a value given at run time, such as an argument from newUUIDArg.
	 */
	IPredicate _eq(IUUID value);

	/**
	 * Holds when the value equals one of the given values.
	 */
	IPredicate _in(IUUID[] values);
}
