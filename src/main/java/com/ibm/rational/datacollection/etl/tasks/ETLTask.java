/*
 * Runs a full ETL pass over a resource group. After initialize() it creates one fetcher pool, one
 * consumer pool and DEFAULT_ETL_CONSUMER_THREADS_SIZE connections, then handles the resources one
 * at a time in execution order. For each contained resource it reads modified-since and load type,
 * runs an ETLSubTask that shares the executors, storage and connections, and polls it to
 * completion. After a success that fetched rows, it writes the start time back as the new
 * modified-since. At the end it sets the task status, shuts down the executors, closes the
 * connections and records the ETL info. Any exception marks the task Failed and is rethrown, and
 * loggers are flushed on every exit.
 */
package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.utils.DateUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ETLTask extends ETLBaseTask {

	public ETLTask(MapGroup mg, BaseResourceGroup brg, ResourceGroup rg,
			DBType type, String jdbcStr, boolean enableSecurity,
			ConcurrentMap<String, AtomicInteger> indexMap, TaskStatus status) {
		super(mg, brg, rg, type, jdbcStr, enableSecurity, indexMap, status);
	}

	@Override
	public Void call() throws Exception {

		List<Connection> conList = null;
		ThreadPoolExecutor fetcherExecutor = null;
		ThreadPoolExecutor consumerExecutor = null;

		try {

			initialize();
			fetcherExecutor = DCSThreadUtil.createThreadPoolExecutor(
				"fetcher", 1, this.threadName);
			consumerExecutor = DCSThreadUtil.createThreadPoolExecutor(
				"consumer", ETLConstants.DEFAULT_ETL_CONSUMER_THREADS_SIZE,
				this.threadName);

			conList = new ArrayList<Connection>();
			Connection con = null;

			// This first connection is also used for every modified-since read and update below,
			// while subtasks share it through conList.
			con = ConnectionPool.createConnection(this.type, this.jdbcStr,
					this.enableSecurity, this.logger);
			conList.add(con);

			// Counting from 1 gives exactly DEFAULT_ETL_CONSUMER_THREADS_SIZE connections, one per
			// consumer, so a subtask's conList.get(i) stays in range.
			for (int i = 1; i < ETLConstants.DEFAULT_ETL_CONSUMER_THREADS_SIZE; i++) {
				Connection temCon = ConnectionPool.createConnection(this.type,
						this.jdbcStr, this.enableSecurity, this.logger);
				conList.add(temCon);
			}

			// Captured once before any resource runs, so every updated resource gets the same
			// modified-since value, taken before any of their fetches began.
			String startTime = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");

			// One storage is shared by all subtasks, and each subtask resets it when it exits.
			DataStorage<ResourceRow> storage = new DataStorage<ResourceRow>(ETLConstants.DEFAULT_ETL_STORAGE_SIZE);
			boolean failedResource = false;
		 	boolean fullLoad=true;
			// Sorts the resources list in place by ascending execution order; orders 3, 1, 2 run
			// as 1, 2, 3. Equal orders compare as 0 and keep their list order, because
			// Collections.sort is stable.
			Collections.sort(resources, new Comparator<DCSResource>() {
				public int compare(DCSResource res1, DCSResource res2) {
				    int result = 0;
				    if (res1.getExecutionOrder() < res2.getExecutionOrder()) {
						result = -1;
					}
				    if (res1.getExecutionOrder() > res2.getExecutionOrder()) {
						result = 1;
					}
					return result;
				}
			});

			for (DCSResource resource : resources) {

				if (this.isCancelled()) {
					break;
				}
				// Skipped resources do not affect fullLoad or the failure flags.
				if (!this.containedResources.contains(resource))
					continue;
				// Get the last fetch/modified time and delta load status of the resource
				 String[] modifiedArray = JDBCUtil.getResourceModifiedSince(con,this.rg.getURL(), resource);
				 String modifiedsince = null;
				 boolean isDeltaLoad = true;
				 // A two-element result is read as modified-since and load type. Any other result
				 // leaves modifiedsince null and delta load on. Only "F" selects a full load, and
				 // any delta resource clears fullLoad, so load types F, F, D give fullLoad false.
				 if (modifiedArray != null && modifiedArray.length == 2) {
					 modifiedsince = modifiedArray[0];
					 String loadType = modifiedArray[1];
					 if (loadType != null && "F".equals(loadType)) {
							isDeltaLoad = false;
					 }
				 }
				 //the task counts as a full load only if every resource is full load
				 if(isDeltaLoad)
				 	fullLoad=false;
				 logger.debug(new StringBuilder().append("The resource \"").append(resource)
						.append("\"'s modifiedsince is ").append(modifiedsince)
						.append(" and deltaload is ").append(isDeltaLoad).append(".").toString());

				 // Cancellation is checked again after the JDBC read.
				 if (!this.isCancelled()) {
					 // start to fetch resource thread
					 ETLSubTask resourceTask = new ETLSubTask(this.mg, this.brg, this.rg,
							this.type, this.jdbcStr, this.enableSecurity, this.indexMap, this.status,
							resource, modifiedsince, this.logger, this.logger_data, fetcherExecutor,
							consumerExecutor, storage, conList, ETLConstants.DEFAULT_ETL_CONSUMER_THREADS_SIZE,
							ETLConstants.DEFAULT_ETL_STORAGE_SIZE, this.isBatch, isDeltaLoad,this.startTime);

					 // This task waits for each subtask before starting the next, so the shared
					 // storage, executors and connections serve one resource at a time.
					 Future<Void> resourceFuture = this.resourceExecutor.submit(resourceTask);
					 boolean resourceSuccess = true;

					 // While the subtask runs, a cancellation of this task is passed on to it,
					 // then checkAlive and a 250 ms sleep repeat. Once the future is done, or
					 // checkAlive throws, control falls through to the final check.
					 while (true) {

						 // judge the thread is done or not
						 if (!resourceFuture.isDone()) {

							 // First, if current ETLTask is already canceled, try to cancel current ETLSubTask
							 if (this.isCancelled() && (!resourceTask.isCancelled())) {
								 resourceTask.cancel(resourceFuture);
							 }

							 // Second, judge whether the ETLSubTask has exception or not
							 try {
								 DCSThreadUtil.checkAlive(resourceFuture);
								 Thread.sleep(250);
								 continue;
							 } catch (Exception e) {
								 resourceSuccess = false;
								 logger.error(ETLMessages.getServerString("ETL_SUBTASK_ERROR_FAILED_RESOURCE",
										 new Object[] {e, resource}));
							 }
						}

						// Checked again once the future is done, so an exception thrown by the
						// finished subtask marks the resource failed.
						try {
							DCSThreadUtil.checkAlive(resourceFuture);
						} catch (Exception e) {
							resourceSuccess = false;
							logger.error(ETLMessages.getServerString("ETL_SUBTASK_ERROR_FAILED_RESOURCE",
									new Object[] {e, resource}));
						}

						// A failed resource keeps its old modified-since. The loop moves on to the
						// next resource and the task later ends Failed.
						if (!resourceSuccess) {
							failedResource = true;
							logger.debug(new StringBuilder().append("The resource \"").append(resource)
								.append("\"'s threads have been canceled for some exceptions.").toString());
						} else {
							// A cancelled task leaves without updating modified-since.
							if (this.isCancelled()) {
								break;
							}

							int fetchSize = 0;
							if (resourceTask != null) {
								fetchSize = resourceTask.getFetcherResources();
							}

							if (fetchSize > 0) {
								logger.debug(new StringBuilder().append("The number of the retrieved resource \"")
									.append(resource).append("\" is ").append(fetchSize).toString());
								// Passes "D" as the load type, together with the start time
								// captured before the subtasks ran.
								boolean updated = JDBCUtil.updateResourceModifiedSince(con,this.type, this.rg
										.getURL(), resource, startTime,"D",false);
								if (updated) {
									logger.info(ETLMessages.getServerString(
											"ETL_INFO_UPDATE_MODIFIEDSINCE",
											new Object[] {resource, startTime}));
								} else {
									logger.error(ETLMessages.getServerString(
											"ETL_ERROR_FAILED_UPDATE_MODIFIEDSINCE",
											new Object[] {resource}));
								}
							} else {
								// With zero rows fetched, modified-since is left unchanged, so the
								// next run starts from the same point.
								logger.debug(new StringBuilder().append("The number of the retrieved resource \"")
									.append(resource).append("\" is 0 and will not update the related row in the DCS_ETL_INFO table.").toString());
							}
						}

						break;
					 }
				 }
			}

			// The task is Failed if the status counter of failed resources is above 0 or any
			// subtask failed; otherwise it is Success. When cancelled, the status type is not set
			// here.
			boolean isTaskFailed = false;
			if (!this.isCancelled()) {
				AtomicLong failedResources = this.status.getFailedResources();
				long failed = 0;
				if (failedResources != null) {
					failed = failedResources.get();
				}
				if (failed > 0) {
					isTaskFailed = true;
					this.status.setStatusType(TaskStatusType.Failed);
					logger.error(ETLMessages.getServerString("ETL_ERROR_FAILED_RESOURCES",
							new Object[] {failed}));
				} else if (failedResource) {
					isTaskFailed = true;
					this.status.setStatusType(TaskStatusType.Failed);
				} else {
					this.status.setStatusType(TaskStatusType.Success);
				}
			}

			// These shutdowns run only on the normal path; the catch block repeats them when an
			// exception escapes.
			DCSThreadUtil.shutdownExecutor(fetcherExecutor,
				ETLConstants.AWAIT_TERMINATION_TIMEOUT,
				ETLConstants.TOTAL_TERMINATATION_WAIT, "fetcher", this.logger);
			DCSThreadUtil.shutdownExecutor(consumerExecutor,
				ETLConstants.AWAIT_TERMINATION_TIMEOUT,
				ETLConstants.TOTAL_TERMINATATION_WAIT, "consumer", this.logger);
			DCSThreadUtil.shutdownExecutor(this.resourceExecutor,
				ETLConstants.AWAIT_TERMINATION_TIMEOUT,
				ETLConstants.TOTAL_TERMINATATION_WAIT, "resource", this.logger);

			// conList is nulled afterwards so the finally block does not close these connections a
			// second time.
			for (Connection tempcon : conList) {
				ConnectionPool.closeConection(tempcon);
			}

			conList = null;

			this.status.setEndTime(System.currentTimeMillis());

			// fullLoad is still true if no contained resource reached the load-type check, for
			// example when every resource was skipped.
			JDBCUtil.updateETLInfo(this.type, this.jdbcStr, this.mg, this.status, this.rg, fullLoad);

			if (isTaskFailed) {
				logger.error(ETLMessages.getServerString("ETL_ERROR_TASK_STATUS",
						new Object[] {this.rg.getName(), this.status}));
			} else {
				logger.info(ETLMessages.getServerString("ETL_INFO_TASK_STATUS",
						new Object[] {this.rg.getName(), this.status}));
			}

			logger.info(ETLMessages.getServerString("ETL_INFO_TASK_END",
					new Object[] {this.rg.getName()}));
		} catch (Exception e) {

			// Each executor is shut down only if it was created before the failure, hence the null
			// checks.
			if (conList != null) {
				for (Connection tempcon : conList) {
					ConnectionPool.closeConection(tempcon);
				}
				conList = null;
			}

			if (fetcherExecutor != null) {
				DCSThreadUtil.shutdownExecutor(fetcherExecutor,
					ETLConstants.AWAIT_TERMINATION_TIMEOUT,
					ETLConstants.TOTAL_TERMINATATION_WAIT, "fetcher", this.logger);
			}

			if (consumerExecutor != null) {
				DCSThreadUtil.shutdownExecutor(consumerExecutor,
					ETLConstants.AWAIT_TERMINATION_TIMEOUT,
					ETLConstants.TOTAL_TERMINATATION_WAIT, "consumer", this.logger);
			}

			if (this.resourceExecutor != null) {
				DCSThreadUtil.shutdownExecutor(this.resourceExecutor,
					ETLConstants.AWAIT_TERMINATION_TIMEOUT,
					ETLConstants.TOTAL_TERMINATATION_WAIT, "fetcher", this.logger);
			}

			status.setEndTime(System.currentTimeMillis());
			// Failed overwrites any status set earlier, even Success, before the exception is
			// rethrown.
			status.setStatusType(TaskStatusType.Failed);
			logger.error(null, e);
			throw e;
		} finally {

			// Closes connections only when no earlier path already did. The loggers are flushed
			// and removed on every exit, including after a rethrow.
			if (conList != null) {
				for (Connection tempcon : conList) {
					ConnectionPool.closeConection(tempcon);
				}
				conList = null;
			}

			LoggerUtil.flushAndRemoveETLLoggers();
			logger.debug(new StringBuilder().append("ETL task ").append(this.rg.getName())
					.append(" flushes the logger buffer and remove its etl and etl data loggers.").toString());
		}

		return null;
	}
}
