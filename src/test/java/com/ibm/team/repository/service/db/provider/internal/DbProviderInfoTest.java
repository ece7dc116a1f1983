/*
 * Checks that DbProviderInfo.CURRENT makes clearWrappedProviderInfo wait while a getDummyTable
 * call on the wrapped provider is still running. A stub provider holds getDummyTable open on a
 * latch. A second thread tries to clear, and the test records that thread's state before it lets
 * the reader finish. The reader must still get the stub's answer, and the provider must be cleared
 * once both threads are done.
 */
package com.ibm.team.repository.service.db.provider.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

public class DbProviderInfoTest {

	/**
	 * CURRENT is shared by the whole JVM, so each test clears it afterwards to keep a wrapper from
	 * leaking into later tests.
	 */
	@After
	public void clear() {
		DbProviderInfo.CURRENT.clearWrappedProviderInfo();
	}

	/**
	 * While a call of getDummyTable is under way, the provider cannot be switched away under it.
	 */
	@Test
	public void providerIsNotClearedDuringGetDummyTable() throws Exception {
		final CountDownLatch entered = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// The stub's getDummyTable signals entered and then waits up to 10 seconds on release,
		// which keeps the call in progress for as long as the test needs.
		DbProviderInfo.CURRENT.setWrappedProviderInfo(new IDbProviderInfo() {
			public boolean isPossibleTransactionLogOverflowException(SQLException e) {
				return false;
			}

			public String getDummyTable() {
				entered.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return "DUAL";
			}
		});
		final AtomicReference<String> dummyTable = new AtomicReference<String>();
		Thread reader = new Thread(() -> dummyTable.set(DbProviderInfo.CURRENT.getDummyTable()));
		reader.start();
		// The clearer must not start until the reader is inside the stub's getDummyTable.
		entered.await(10, TimeUnit.SECONDS);

		Thread clearer = new Thread(() -> DbProviderInfo.CURRENT.clearWrappedProviderInfo());
		clearer.start();
		long deadline = System.currentTimeMillis() + 5000;
		// Polls every 5 ms for up to 5 seconds. If clearing did not wait for the reader, the
		// clearer would finish and end as TERMINATED rather than BLOCKED, and the assertion below
		// would fail.
		while (clearer.getState() != Thread.State.BLOCKED && clearer.isAlive() && System.currentTimeMillis() < deadline) {
			Thread.sleep(5);
		}
		// The state is taken before release, so it shows the clearer while the reader is still
		// inside the call.
		Thread.State clearerState = clearer.getState();
		release.countDown();
		reader.join(10000);
		clearer.join(10000);

		assertEquals(Thread.State.BLOCKED, clearerState);
		assertEquals("DUAL", dummyTable.get());
		// Once the clear has gone through, getDummyTable answers null.
		assertNull(DbProviderInfo.CURRENT.getDummyTable());
	}
}
