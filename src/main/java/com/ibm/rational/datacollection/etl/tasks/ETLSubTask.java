/*
 * Runs the ETL for one resource: a single fetcher fills a bounded DataStorage with rows while a
 * set of DataConsumer tasks drains it into the database. call() creates its executors and storage
 * only when none were passed in, submits the fetcher and up to consumerSize consumers, then polls
 * until the fetcher ends while checking consumers for failures. After that it marks the storage
 * ended and waits for every consumer to finish. Cancellation or any thread failure stops both
 * sides through cancelConsumers. The storage is reset on every exit; in batch mode the executors
 * are shut down and the connections are committed and closed.
 */
package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.consumer.DataConsumer;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.fetcher.BaseFetcher;
import com.ibm.rational.datacollection.etl.fetcher.DBFetcher;
import com.ibm.rational.datacollection.etl.fetcher.DataFetcher;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TaskStatus;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ETLSubTask extends ETLBaseTask {

	private boolean isBatch = false;
	private boolean isDeltaLoad = true;
	/**
	 * Stays 1 unless the constructor is given a value above 1.
	 */
	private int consumerSize = 1;
	/**
	 * Replaced only by a positive constructor value.
	 */
	private int storageSize = ETLConstants.DEFAULT_ETL_STORAGE_SIZE;
	/**
	 * Set from the fetcher only after it finishes normally, so it stays 0 after cancellation or
	 * failure.
	 */
	private int fetcherResources = 0;
	private String modifiedSince = null;
	private DCSResource resource = null;
	private ThreadPoolExecutor fetcherExecutor = null;
	private ThreadPoolExecutor consumerExecutor = null;
	private DataStorage<ResourceRow> storage = null;
	/**
	 * Outside batch mode consumer i uses conList.get(i), so the list must hold at least
	 * consumerSize entries. In batch mode each connection created here is appended to it.
	 */
	private List<Connection> conList = null;

	public ETLSubTask (MapGroup mg, BaseResourceGroup brg, ResourceGroup rg,
			DBType type, String jdbcStr, boolean enableSecurity,
			ConcurrentMap<String, AtomicInteger> indexMap, TaskStatus status,
			DCSResource resource, String modifiedSince,
			Logger logger, Logger logger_data, ThreadPoolExecutor fetcherExecutor,
			ThreadPoolExecutor consumerExecutor, DataStorage<ResourceRow> storage,
			List<Connection> conList, int consumerSize, int storageSize,
			boolean isBatch, boolean isDeltaLoad,String startTime) {
		super(mg, brg, rg, type, jdbcStr, enableSecurity, indexMap, status);

		this.startTime=startTime;
		this. logger = logger;
		this. logger_data = logger_data;
		// Values of 1 or less keep the default, so 0 or a negative number still starts one
		// consumer.
		if (consumerSize > 1) {
			this.consumerSize = consumerSize;
		}

		if (storageSize > 0) {
			this.storageSize = storageSize;
		}

		this.conList = conList;
		this.isBatch = isBatch;
		this.isDeltaLoad = isDeltaLoad;
		this.modifiedSince = modifiedSince;
		this.resource = resource;
		this.fetcherExecutor = fetcherExecutor;
		this.consumerExecutor = consumerExecutor;
		this.storage = storage;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Void call() throws Exception {

		List<Future<Void>> consumerFutures = null;
		List<DataConsumer> consumers = null;

		try {
			String threadName = Thread.currentThread().getName();

			// The fetcher pool is created with size 1, and the consumer pool is sized to match the
			// number of consumers started below.
			if (this.fetcherExecutor == null) {
				this.fetcherExecutor = DCSThreadUtil.createThreadPoolExecutor("fetcher", 1, threadName);
			}

			if (this.consumerExecutor == null) {
				this.consumerExecutor = DCSThreadUtil.createThreadPoolExecutor("consumer", this.consumerSize, threadName);
			}

			if (this.storage == null) {
				this.storage = new DataStorage<ResourceRow>(this.storageSize);
			}

			//start the datafetcher for retrieving data
			BaseFetcher fetcher = null;
			// Batch mode uses DBFetcher; otherwise DataFetcher also gets the table mappings plus
			// the default retry count and timeout.
			if (this.isBatch) {
				fetcher = new DBFetcher(this.rg, this.resource, this.modifiedSince, this.storage,
					this.status.getRetreivedResources(), this.isDeltaLoad, this.logger);
			} else {
				fetcher = new DataFetcher(this.rg, this.mg.getContainedTableMappings(), this.resource,
					this.modifiedSince, this.storage, this.status.getRetreivedResources(),
					this.isDeltaLoad, ETLConstants.DEFAULT_CONNECTION_RETRYTIMES,
					ETLConstants.DEFAULT_CONNECTION_TIMEOUT, this.logger);
			}

			Future<Void> fetcherFuture = fetcherExecutor.submit(fetcher);
			logger.debug(new StringBuilder().append("The resource \"")
					.append(this.resource).append("\"'s fetcher thread is submitted.").toString());

			consumerFutures = new ArrayList<Future<Void>>();
			consumers = new ArrayList<DataConsumer>();

			// Cancellation can stop this loop early, so fewer than consumerSize consumers may
			// start. consumers and consumerFutures are filled in the same order.
			for (int i = 0; i < this.consumerSize && !isCancelled(); i++) {

				Connection con = null;
				if (this.isBatch) {
					con = ConnectionPool.createConnection(this.type,
							this.jdbcStr, this.enableSecurity, this.logger);
					// Auto-commit is off, so rows are committed only by the commit in the finally
					// block.
					con.setAutoCommit(false);
					if (conList == null) {
						this.conList = new ArrayList<Connection>();
					}
					this.conList.add(con);
				} else if (conList != null) {
					con = conList.get(i);
				}

				// start a consumer thread to upload data to DB
				DataConsumer consumer = new DataConsumer(this.storage, this.rg,
						this.mg.getContainedTableMappings(), this.resource, con,
						this.type, this.indexMap, this.status, this.logger, isBatch,startTime);

				consumers.add(consumer);
				consumerFutures.add(consumerExecutor.submit(consumer));
				logger.debug(new StringBuilder().append("The resource \"")
						.append(this.resource).append("\"'s consumer thread ")
						.append(i+1).append(" is submitted.").toString());
			}

			boolean isThreadException = false;

			// The continue statement is the only way back to the top of this loop. Every other
			// path falls through to the check below and then either returns, throws or breaks.
			while (true) {

				if (!isCancelled()) {

					// If the fetcher thread is done, check whether it finished successfully.
					if (fetcherFuture.isDone()) {

						try {
							// get() rethrows a fetcher failure wrapped in ExecutionException,
							// which counts as a thread exception.
							fetcherFuture.get();
						} catch (Exception e) {
							isThreadException = true;
							logger.error(ETLMessages.getServerString("ETL_ERROR_FETCHER_FAILED",
								new Object[] {this.resource}), e);
						}
					}

					// If the fetcher thread isn't done,
					// judge the consumer thread status firstly.
					else {
						try {

							for (Future<Void> consumerFuture : consumerFutures) {
								if (consumerFuture.isDone()) {
									// A consumer that ended normally before the fetcher is passed
									// over. get() only turns a consumer failure, or an interrupt
									// during the sleep, into isThreadException.
									consumerFuture.get();
								}
							}

							Thread.sleep(250);
							continue;
						} catch (Exception e) {

							isThreadException = true;
							if (e instanceof InterruptedException) {
								Thread.currentThread().interrupt();
							}

							logger.error(ETLMessages.getServerString("ETL_ERROR_CONSUMER_FAILED",
								new Object[] {this.resource}), e);
						}
					}
				}

				if (this.isCancelled() || isThreadException) {

					// The fetcher is cancelled and the storage marked ended before the consumers
					// are cancelled.
					fetcher.cancel(fetcherFuture);
					this.storage.markEnd();
					cancelConsumers(consumers, consumerFutures, this.logger);

					if (isThreadException) {
						throw new ETLException("ETL_ERROR_FETCHER_FAILED",
							new Object[] {this.resource});
					}

					// Cancellation without a failure returns normally, and fetcherResources stays
					// 0.
					return null;
				}

				// Reached only when the fetcher finished without error and the task is not
				// cancelled.
				break;
			}

			// Mark end status for the storage
			this.storage.markEnd();

			// ETLTask reads this count through getFetcherResources to decide whether to update
			// modified-since.
			this.fetcherResources = fetcher.getFetchResources();

			logger.debug(new StringBuilder().append("The resource \"")
				.append(this.resource).append("\"'s fetcher thread finishes and mark the ETL storage cache to the end status.").toString());

			// Each pass scans the futures in order. A finished consumer is removed after get().
			// The first consumer still running clears isDone and restarts the scan from the front.
			while (true) {

				boolean isDone = true;
				// Restart the scan from the first consumer as soon as one is still running
				for (Iterator<Future<Void>> it = consumerFutures.iterator();
						it.hasNext() && !this.isCancelled();) {
					Future<Void> future = it.next();
					if (future.isDone()) {
						try {
							future.get();
							Thread.sleep(250);
						} catch (Exception e) {
							// break leaves the failed future in the list. With three consumers
							// where the second fails, the first is removed, size stays 2 and
							// isDone stays true, so the block below cancels the rest and throws.
							// An interrupt during the sleep follows the same path.
							if (e instanceof InterruptedException) {
								Thread.currentThread().interrupt();
							}
							logger.error(ETLMessages.getServerString("ETL_ERROR_CONSUMER_FAILED",
								new Object[] {this.resource}), e);
							break;
						}
						it.remove();
					} else {
						isDone = false;
						break;
					}
				}

				// On cancellation the remaining futures are cancelled but no exception is thrown.
				if (isDone || this.isCancelled()) {
					if (consumerFutures.size() > 0) {
						cancelConsumers(consumers, consumerFutures, this.logger);
						if (!this.isCancelled()) {
							logger.debug(new StringBuilder()
								.append("The resource \"")
								.append(this.resource)
								.append("\"'s consumer and fetcher threads have been canceled for some exceptions in consumer thread.")
									.toString());
							throw new ETLException(
								"ETL_ERROR_CONSUMER_FAILED",
								new Object[] {this.resource});
						}
					} else {
						// An empty list means every consumer finished without error.
						int fetchSize = fetcher.getFetchResources();
						if (fetchSize > 0) {
							logger.debug(new StringBuilder()
								.append("The number of the retrieved resource \"")
								.append(this.resource).append("\" is ")
								.append(fetchSize).toString());
						} else {
							logger.debug(new StringBuilder()
								.append("The number of the retrieved resource \"")
								.append(this.resource)
								.append("\" is 0 and will not update the related row in the DCS_ETL_INFO table.")
									.toString());
						}
					}
					break;
				}
			}
		} finally {

			// Outside batch mode the executors stay running; ETLTask passes the same executors to
			// every subtask and shuts them down itself.
			if (this.isBatch) {
				DCSThreadUtil.shutdownExecutor(this.fetcherExecutor,
					ETLConstants.AWAIT_TERMINATION_TIMEOUT,
					ETLConstants.TOTAL_TERMINATATION_WAIT, "fetcher", this.logger);
				DCSThreadUtil.shutdownExecutor(this.consumerExecutor,
					ETLConstants.AWAIT_TERMINATION_TIMEOUT,
					ETLConstants.TOTAL_TERMINATATION_WAIT, "consumer", this.logger);
			}

			// empty the cache in storage
			this.storage.reset();

			// Each open connection is committed and then closed on every exit, including after a
			// failure or cancellation. This includes connections appended to a conList passed in
			// by the caller.
			if (this.isBatch && conList != null) {
				for (Connection tempCon : conList) {
					if (tempCon != null && !tempCon.isClosed()) {
						tempCon.commit();
						ConnectionPool.closeConection(tempCon);
					}
				}
			}
		}

		return null;
	}

	public int getFetcherResources() {
		return this.fetcherResources;
	}

	/**
	 * Calls cancel(null) on each consumer, logging any error, then cancels each future with
	 * interruption. A final pass removes futures that report done. Because Future.isDone is true
	 * after cancel, that pass normally empties the list, sleeping 200 ms per entry, so four
	 * futures take about 800 ms.
	 */
	protected void cancelConsumers(List<DataConsumer> consumers, List<Future<Void>> futures, Logger logger) {

		// A null list makes the whole call do nothing.
		if (consumers == null || futures == null) {
			return;
		}

		for (DataConsumer consumer : consumers) {
			try {
				consumer.cancel(null);
			} catch (Exception e) {
				if (logger != null) {
					logger.error(null, e);
				}
			}
		}

		for (Future<Void> future : futures) {
			future.cancel(true);
		}

		for (Iterator<Future<Void>> it = futures.iterator(); it.hasNext();) {
			Future<Void> future = it.next();
			if (future.isDone()) {
				it.remove();
			}

			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
	}
}
