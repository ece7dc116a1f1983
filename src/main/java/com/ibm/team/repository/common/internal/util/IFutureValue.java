package com.ibm.team.repository.common.internal.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A value that is set once, possibly by another thread, unless it is cancelled first. Unlike a
 * plain {@link Future}, a computation that fails does not store its exception: the value is
 * cancelled, and the readers see a {@link CancellationException}.
 *
 * @param <V> the type of the value
 */
public interface IFutureValue<V> extends Future<V> {

	/**
	 * Waits until the value is set or cancelled.
	 *
	 * @return the value
	 * @throws CancellationException if the value was cancelled
	 */
	V get() throws InterruptedException;

	/**
	 * Waits at most the given time until the value is set or cancelled.
	 *
	 * @return the value
	 * @throws CancellationException if the value was cancelled
	 * @throws TimeoutException if the value was neither set nor cancelled in time
	 */
	V get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException;

	/**
	 * Does not wait.
	 *
	 * @return the value if it is set, null if it is not set yet
	 * @throws CancellationException if the value was cancelled
	 */
	V getIfSet();
}
