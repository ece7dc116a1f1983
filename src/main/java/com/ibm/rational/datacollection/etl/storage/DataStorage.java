package com.ibm.rational.datacollection.etl.storage;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The bounded queue between a fetcher and its consumers. The fetcher offers items and marks the
 * end; a consumer's take answers null once the end is marked and the queue is empty.
 */
public class DataStorage<T> {

	private final LinkedBlockingQueue<T> queue;
	/**
	 * Volatile because the fetcher sets it and consumer threads read it.
	 */
	private volatile boolean end;

	public DataStorage(int size) {
		// size must be positive, or LinkedBlockingQueue throws IllegalArgumentException.
		queue = new LinkedBlockingQueue<T>(size);
	}

	/**
	 * Waits at most the timeout for room; false if there was none.
	 */
	public boolean offer(T item, long timeout, TimeUnit unit) throws InterruptedException {
		return queue.offer(item, timeout, unit);
	}

	/**
	 * The next item, waiting for one; null at the end.
	 */
	public T take() throws InterruptedException {
		while (true) {
			// Polling every 100 ms lets the end flag be seen when no item arrives. The queue
			// refuses null items, so null only ever means the end.
			T item = queue.poll(100, TimeUnit.MILLISECONDS);
			if (item != null) {
				return item;
			}
			// Items offered before markEnd are still taken; null comes only once the queue is
			// empty.
			if (end && queue.isEmpty()) {
				return null;
			}
		}
	}

	public void markEnd() {
		end = true;
	}

	/**
	 * Empties the queue and clears the end, for the next resource.
	 */
	public void reset() {
		queue.clear();
		end = false;
	}
}
