package com.ibm.team.repository.service.internal.counters;

/**
 * A counter of measured values, such as durations: how many, and their least, greatest and
 * average value. Values are added through the counter service.
 */
public interface IRangeCounter extends ICounter {

	/**
	 * @return how many values were added
	 */
	long getCount();
}
