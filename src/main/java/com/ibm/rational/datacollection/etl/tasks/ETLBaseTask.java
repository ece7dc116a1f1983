package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The ETL of a resource group of a map group (or of a map group's SQL, without a resource group)
 * into the warehouse database of type and JDBC location jdbcStr. Its status tells whether it is
 * cancelled.
 */
public abstract class ETLBaseTask implements Callable<Void> {

	protected MapGroup mg;
	protected BaseResourceGroup brg;
	protected ResourceGroup rg;
	protected DBType type;
	protected String jdbcStr;
	protected boolean enableSecurity;
	protected ConcurrentMap<String, AtomicInteger> indexMap;
	protected TaskStatus status;
	protected Logger logger;
	protected Logger logger_data;
	protected String threadName;
	/** The start of the run, yyyy-MM-dd HH:mm:ss.SSS. */
	protected String startTime;
	/** Whether the source is a database, whose rows are written in batches. */
	protected boolean isBatch;
	/** The resources of the base resource group, and those of them the map group uses. */
	protected List<DCSResource> resources = new ArrayList<DCSResource>();
	protected List<DCSResource> containedResources = new ArrayList<DCSResource>();
	protected ThreadPoolExecutor resourceExecutor;

	protected ETLBaseTask(MapGroup mg, BaseResourceGroup brg, ResourceGroup rg, DBType type, String jdbcStr,
			boolean enableSecurity, ConcurrentMap<String, AtomicInteger> indexMap, TaskStatus status) {
		this.mg = mg;
		this.brg = brg;
		this.rg = rg;
		this.type = type;
		this.jdbcStr = jdbcStr;
		this.enableSecurity = enableSecurity;
		this.indexMap = indexMap;
		this.status = status;
	}

	/**
	 * Names the thread after the map group and resource group, makes its loggers and resource executor and starts the
	 * run: its start time, its resources and the resource group's parameters.
	 */
	protected void initialize() throws ETLException {
		// For example, map group "defects" and resource group "db1" give dcc_etl_defects_db1. The
		// resource pool's threads are named after this.
		threadName = "dcc_etl_" + mg.getName() + (rg != null ? "_" + rg.getName() : ""); //$NON-NLS-1$ //$NON-NLS-2$
		// The name is set before the loggers are fetched, because LoggerUtil gives dcc_etl threads
		// their own loggers.
		Thread.currentThread().setName(threadName);
		logger = LoggerUtil.getETLLogger(getClass().getName());
		logger_data = LoggerUtil.getETLDataLogger(getClass().getPackage().getName() + ".data"); //$NON-NLS-1$
		LoggerUtil.logHeadForETLData(logger_data);
		startTime = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$
		if (status != null) {
			status.setStartTime(System.currentTimeMillis());
			// A task cancelled before it starts gets its start time but stays cancelled rather
			// than Running.
			if (!status.isCancelled()) {
				status.setStatusType(TaskStatusType.Running);
			}
		}
		// Without a resource group there is no resource executor (it stays null), isBatch stays
		// false and both resource lists stay empty.
		if (rg == null) {
			return;
		}
		isBatch = RGType.DB == rg.getType();
		resourceExecutor = DCSThreadUtil.createThreadPoolExecutor("resource", ETLConstants.DEFAULT_ETL_THREADS_SIZE, threadName); //$NON-NLS-1$
		if (brg != null) {
			// A copy, so the task can change its list without changing the base group's.
			resources = new ArrayList<DCSResource>(brg.getResources());
		}
		containedResources = mg.getContainedResources();
		ETLExecutionUtil.initializeRGParams(rg, logger);
	}

	public boolean isCancelled() {
		// A task without a status never reads as cancelled.
		return status != null && status.isCancelled();
	}

	/**
	 * The status is marked first, so the task sees it is cancelled once its thread is interrupted.
	 * Either argument may be null.
	 */
	public <T> void cancel(Future<T> future) {
		if (status != null) {
			status.cancel();
		}
		if (future != null) {
			future.cancel(true);
		}
	}
}
