package com.ibm.team.repository.service.internal.counters;

/**
 * A range counter of whole values.
 */
public interface IIntegralRangeCounter extends ICounter {
}
