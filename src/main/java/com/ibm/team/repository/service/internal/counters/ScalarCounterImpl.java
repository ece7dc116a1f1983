/*
 * Keeps a signed count in an AtomicLong, so increments and decrements need no lock; getValue and
 * getCount read the same value.
 */
package com.ibm.team.repository.service.internal.counters;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts up and down.
 */
public class ScalarCounterImpl extends AbstractCounterImpl implements IScalarCounter {

	private final AtomicLong count = new AtomicLong();

	public ScalarCounterImpl(String group, String name, String facet) {
		super(group, name, facet);
	}

	public void increment(long val) {
		count.addAndGet(val);
	}

	public void decrement(long val) {
		// Decrementing adds the negation, so decrement(3) after increment(5) leaves 2; the count
		// can go below zero.
		count.addAndGet(-val);
	}

	public long getCount() {
		return count.get();
	}

	public long getValue() {
		return getCount();
	}

	public void reset() {
		count.set(0);
	}

	public void writeCounterDataOn(PrintWriter writer) {
		writer.append("count=").append(String.valueOf(count.get())); //$NON-NLS-1$
	}

	@Override
	protected AbstractCounterImpl createEmptyCopy() {
		return new ScalarCounterImpl(getGroup(), getName(), getFacet());
	}
}
