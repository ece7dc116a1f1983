/*
 * Counts whole values under the object's lock: update folds a value into the count, sum, least and
 * greatest, the getters and writeCounterDataOn read them, and reset sets all four to zero.
 * createEmptyCopy gives a fresh counter with the same names.
 */
package com.ibm.team.repository.service.internal.counters;

import java.io.PrintWriter;

/**
 * Counts whole values: how many, their sum, least and greatest.
 */
public class IntegralRangeCounterImpl extends AbstractCounterImpl implements IIntegralRangeCounter {

	private long count;
	private long total;
	private long min;
	private long max;

	public IntegralRangeCounterImpl(String group, String name, String facet) {
		super(group, name, facet);
	}

	public synchronized void update(long value) {
		// The first value since creation or reset sets both bounds, so a zero left by reset never
		// counts as a value; values 5 then 3 give min 3 and max 5.
		if (count == 0 || value < min) {
			min = value;
		}
		if (count == 0 || value > max) {
			max = value;
		}
		count++;
		total += value;
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized long getMin() {
		return min;
	}

	public synchronized long getMax() {
		return max;
	}

	public synchronized double getAverage() {
		return count == 0 ? 0 : (double) total / count;
	}

	public synchronized void reset() {
		count = 0;
		total = 0;
		min = 0;
		max = 0;
	}

	public synchronized void writeCounterDataOn(PrintWriter writer) {
		writer.append("count=").append(String.valueOf(count)); //$NON-NLS-1$
		writer.append(", min=").append(String.valueOf(min)); //$NON-NLS-1$
		writer.append(", max=").append(String.valueOf(max)); //$NON-NLS-1$
		writer.append(", average=").append(String.valueOf(count == 0 ? 0 : (double) total / count)); //$NON-NLS-1$
	}

	@Override
	protected AbstractCounterImpl createEmptyCopy() {
		return new IntegralRangeCounterImpl(getGroup(), getName(), getFacet());
	}
}
