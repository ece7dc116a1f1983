package com.ibm.team.repository.service.internal.counters;

/**
 * A counter of how many times something happened, incremented and decremented through the
 * counter service.
 */
public interface IScalarCounter extends ICounter {

	/**
	 * @return the count
	 */
	long getValue();
}
