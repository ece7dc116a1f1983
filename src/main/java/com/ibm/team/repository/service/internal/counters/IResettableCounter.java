package com.ibm.team.repository.service.internal.counters;

/**
 * A counter that can start counting again from nothing.
 */
public interface IResettableCounter {

	/**
	 * Afterwards the counter reads as if it had counted nothing.
	 */
	void reset();
}
