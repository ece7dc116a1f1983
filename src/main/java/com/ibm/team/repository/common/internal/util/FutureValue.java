package com.ibm.team.repository.common.internal.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An {@link IFutureValue} that whoever computes the value sets with {@link #set(Object)}. The
 * first of {@link #set(Object)} and {@link #cancel(boolean)} wins; the later calls change nothing.
 *
 * @param <V> the type of the value
 */
public class FutureValue<V> implements IFutureValue<V> {

	/**
	 * A value leaves ACTIVE once and never goes back, so set and cancel together succeed at most
	 * once; every state read and write holds the monitor.
	 */
	private static final int ACTIVE = 0;
	private static final int SET = 1;
	private static final int CANCELLED = 2;

	private int state = ACTIVE;
	private V value;

	/**
	 * Sets the value and wakes the threads waiting for it, unless the value is set or cancelled
	 * already.
	 *
	 * @return whether the value was set
	 */
	public boolean set(V value) {
		synchronized (this) {
			if (state != ACTIVE) {
				return false;
			}
			this.value = value;
			state = SET;
			// notifyAll, not notify, because every thread blocked in a get must wake and see the
			// new state.
			notifyAll();
		}
		return true;
	}

	/**
	 * Cancels the value, unless it is set or cancelled already; the threads waiting for it see a
	 * {@link CancellationException}. Nothing runs that could be interrupted, so the argument is
	 * not used.
	 *
	 * @return whether the value was cancelled
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		synchronized (this) {
			if (state != ACTIVE) {
				return false;
			}
			state = CANCELLED;
			notifyAll();
		}
		return true;
	}

	public synchronized boolean isCancelled() {
		return state == CANCELLED;
	}

	public synchronized boolean isDone() {
		return state != ACTIVE;
	}

	public synchronized V get() throws InterruptedException {
		// A loop, not a single wait, because wait may return while the state is still ACTIVE.
		while (state == ACTIVE) {
			wait();
		}
		return getDone();
	}

	public synchronized V get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
		// The deadline is fixed once, so a wake-up with the state still ACTIVE waits only for the
		// time left, not the whole timeout again.
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (state == ACTIVE) {
			long left = deadline - System.nanoTime();
			if (left <= 0) {
				throw new TimeoutException();
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return getDone();
	}

	/**
	 * A value set to null also returns null here, so null alone does not tell "not set yet".
	 */
	public synchronized V getIfSet() {
		if (state == ACTIVE) {
			return null;
		}
		return getDone();
	}

	/**
	 * Callers hold the monitor and have seen a state other than ACTIVE.
	 */
	private V getDone() {
		if (state == CANCELLED) {
			throw new CancellationException();
		}
		return value;
	}
}
