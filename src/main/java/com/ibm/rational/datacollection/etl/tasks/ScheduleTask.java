/*
 * Runs a list of map group URIs as ETL work on a thread pool and keeps their task statuses in
 * ETLStatusStorage. call() builds the pool and resets the shared tracking fields, and
 * executeMapGroups sorts the URIs into ODS, licensing and data mart areas by matching them against
 * constant name lists. It runs one area at a time: ODS and licensing wait for data mart to stop,
 * and data mart waits for both of the others. processAreas hands an area to submitMapGroups, which
 * creates statuses and submits tasks, holding back any group whose dependencies are in the same
 * list or still running. It then polls the futures, finishes each group's status as its futures
 * complete, and resubmits the held-back groups until nothing is left.
 */
package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.ETLStatusStorage;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.etl.utils.ExceptionUtil;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.etl.utils.TaskUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.MapGroupConstants;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class ScheduleTask implements Callable<Void>
{
	/**
	 * URIs passed to the constructor; call() rejects a null or empty list.
	 */
	private List<String> mapGroupURIs = null;
	private DBType dbType = null;
	private String jdbcStr = null;
	private boolean enableSecurity = false;
	/**
	 * Futures of every submitted group, keyed by URI, so processAreas can tell when a group's
	 * tasks have all ended; reset on each call().
	 */
	private Map<String,List<Future<Void>>> mapETLFuturesMap = null;
	private Logger logger = null;
	/**
	 * URIs that have been submitted at least once in this call, kept without duplicates.
	 */
	private List<String> executedMGs = null;
	/**
	 * URIs that are submitted and not yet finalized; submitMapGroups adds to it and processAreas
	 * removes from it.
	 */
	private List<String> mapGroups = null;
	/**
	 * True from submission until processAreas finalizes the group, then false, so a group's status
	 * is closed only once.
	 */
	private Map<String,Boolean> mapDoneMap = null;

	public ScheduleTask(List<String> mapGroupURIs,
			DBType dbType, String jdbcStr, boolean enableSecurity)
	{
		this.mapGroupURIs = mapGroupURIs;
		this.dbType = dbType;
		this.jdbcStr = jdbcStr;
		this.enableSecurity = enableSecurity;
		this.logger = LoggerUtil.getETLLogger(ScheduleTask.class.getName());
	}

	public Void call() throws Exception
	{
		// An empty or null list is a failure rather than a no-op; the exception is thrown before
		// any pool or state is created.
		if(mapGroupURIs == null || mapGroupURIs.size() == 0)
		{
			throw new ETLException("SCHEDULE_ERROR_EMPTY_MAPGROUP");
		}
		ThreadPoolExecutor etlPool = DCSThreadUtil.createThreadPoolExecutor("etl",ETLConstants.DEFAULT_ETL_THREADS_SIZE,null);
		// The shared index map from MapGroupStorage is passed unchanged into every resource group
		// task that is created.
		ConcurrentMap<String, AtomicInteger> indexMap = MapGroupStorage.getIndexMap();
		// The tracking fields are rebuilt here and not in the constructor, so each call() starts
		// with empty state.
		this.mapETLFuturesMap = new HashMap<String, List<Future<Void>>>();
		this.executedMGs = new ArrayList<String>();
		this.mapGroups = new ArrayList<String>();
		this.mapDoneMap = new HashMap<String, Boolean>();
		try
		{
			executeMapGroups(etlPool,mapGroupURIs,indexMap);
		}
		catch(Exception e)
		{
			// A failure is logged, recorded through ETLStatusStorage.taskFailed(), and rethrown to
			// the caller of call().
			logger.error(ETLMessages.getServerString("SCHEDULE_ERROR_FAILED_WITH_EXCEPTION",
					new Object[] {e,ExceptionUtil.getExceptionMessageFromThrowable(e)}));
			ETLStatusStorage.taskFailed();
			throw e;
		}
		finally
		{
			// Runs on both success and failure, so the pool is always shut down, with the
			// configured timeouts, once the areas have finished or thrown.
			DCSThreadUtil.shutdownExecutor(etlPool, ETLConstants.AWAIT_TERMINATION_TIMEOUT, ETLConstants.TOTAL_TERMINATATION_WAIT,"etl", logger);
		}
		return null;
	}

	/**
	 * Returns true when mg may start now: either no depended map group's name is in origMagGroups,
	 * or, for those not in it, none has a status that isJobRunning reports as running. A null mg
	 * or an empty list gives true.
	 */
	private boolean isDependMGFinished(List<String> origMagGroups, MapGroup mg)
	{
		boolean result = true;
		if(mg == null || origMagGroups == null || origMagGroups.size() == 0)
		{
			return result;
		}
		List<MapGroup> dependMGs = mg.getDependedMapGroups();
		if(dependMGs != null && dependMGs.size() > 0)
		{
			for(MapGroup dependMG : dependMGs)
			{
				String dependMGURI = dependMG.getName();
				// A dependency that is still waiting in the same batch holds mg back, even if it
				// has no status yet.
				if(origMagGroups.contains(dependMGURI))
				{
					result = false;
					break;
				}
				TaskStatus dependStatus = ETLStatusStorage.getTaskStatus(dependMGURI);
				if(dependStatus != null && isJobRunning(dependStatus))
				{
					result = false;
					break;
				}
			}
		}

		return result;
	}
	/**
	 * Recursive check: a status counts as running if it, or any status below it in the children
	 * tree, has type Running. Null gives false.
	 */
	private boolean isJobRunning(TaskStatus status)
	{
		if(status != null)
		{
			if(status.getStatusType() == TaskStatusType.Running)
			{
				return true;
			}
			if(status.getChildrenStatus() != null)
			{
				for(TaskStatus cs : status.getChildrenStatus())
				{
					if(isJobRunning(cs))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	private void executeMapGroups(ThreadPoolExecutor etlPool,
			List<String> origMapGroups, ConcurrentMap<String, AtomicInteger> indexMap) throws InterruptedException, ETLException
	{
		// The execution cache is cleared before the early return, so even an empty call resets it.
		ETLExecutionUtil.clearCache();
		boolean mergedODSLic = false;
		if(etlPool == null || origMapGroups == null || origMapGroups.size() == 0)
		{
			return;
		}
		List<String> ODSMaps = getODSMaps(origMapGroups);
		List<String> DMMaps = getDMMaps(origMapGroups);
		List<String> LicensingMaps = getLicensingMaps(origMapGroups);
		
		
		// The three checks below only log. The actual skip comes from the matching !isRunningX()
		// tests further down.
		if(isRunningODS() && ODSMaps != null && !ODSMaps.isEmpty())
		{
			logger.info("ODS is running and will be skipped");
		}
		
		
		if(isRunningLicensing() && LicensingMaps != null && !LicensingMaps.isEmpty())
		{
			logger.info("Licensing is running and will be skipped");
		}
		
		
		if(isRunningDM() && DMMaps != null && !DMMaps.isEmpty())
		{
			logger.info("Data Mart is running and will be skipped");
		}
		
		
		// ODS first waits in 5 second steps until no data mart group is running.
		if(!isRunningODS() && ODSMaps != null && !ODSMaps.isEmpty())
		{
			while(isRunningDM())
			{
				logger.info("ODS waiting for DM to finish");
				Thread.sleep(5000);				
			}
			
			// If licensing is also idle, licensing groups are appended to ODSMaps and both run as
			// one area. For example, with one ODS and one licensing URI and nothing running,
			// processAreas gets both URIs together, and mergedODSLic makes the licensing block
			// below skip them.
			if((isRunningODS() == false) && (isRunningLicensing() == false))
			{
				if(LicensingMaps != null && !LicensingMaps.isEmpty())
				{
					for(int i = 0; i < LicensingMaps.size(); i++)
					{
						ODSMaps.add(LicensingMaps.get(i));
						logger.info("Added Licensing to ODS");
					}
					mergedODSLic = true;
				}
				logger.info("ODS Lic to execute soon");
				processAreas(etlPool, ODSMaps, indexMap);
			}
			else if(isRunningODS() == false)
			{
				logger.info("ODS to execute soon");
				processAreas(etlPool, ODSMaps, indexMap);
			}
		}
		
		// Licensing runs on its own only when it was not merged into the ODS area above. It also
		// waits for data mart to stop first.
		if(!isRunningLicensing() && LicensingMaps != null && !LicensingMaps.isEmpty() && (mergedODSLic == false))
		{
			while(isRunningDM())
			{
				logger.info("Licensing waiting for DM to finish");
				Thread.sleep(5000);				
			}
			if(isRunningLicensing() == false)
			{
				logger.info("Lcensing to execute soon");
				processAreas(etlPool, LicensingMaps, indexMap);
			}
		}
		
		// Data mart always starts with a 10 second pause, then polls every 5 seconds until neither
		// ODS nor licensing groups are running.
		if(!isRunningDM() && DMMaps != null && DMMaps.size() > 0)
		{
			Thread.sleep(10000); //wait for 10 seconds
			while(isRunningODS() || isRunningLicensing())
			{
				logger.info("Data Mart waiting for ODS or Licensing to finish");
				Thread.sleep(5000);				
			}
			
			if(isRunningDM() == false)
			{
				logger.info("Data Mart to execute soon");
				processAreas(etlPool, DMMaps, indexMap);
			}
		}
		return;
	}

	/**
	 * Process some areas, until all areas complete
	 * @param etlPool
	 * @param origMapGroups
	 * @param indexMap
	 * @throws InterruptedException
	 * @throws ETLException
	 */
	private void processAreas(ThreadPoolExecutor etlPool, List<String> origMapGroups,
			ConcurrentMap<String, AtomicInteger> indexMap) throws InterruptedException, ETLException
	{
		// Blocks until every group in origMapGroups, including any held back for dependencies, has
		// been submitted and finalized, or has been skipped by submitMapGroups.
		if(etlPool == null || origMapGroups == null || origMapGroups.size() == 0)
		{
			return;
		}
		List<String> dependedMGs = submitMapGroups(etlPool, origMapGroups, indexMap);
		// If nothing could be submitted but some groups were held back, it retries them once a
		// second until one starts or none remain held back.
		if(mapGroups == null || mapGroups.size() == 0)
		{
			if(dependedMGs == null || dependedMGs.size() == 0)
			{
				return;
			}
			while((mapGroups == null || mapGroups.size() == 0) && dependedMGs != null && dependedMGs.size() > 0)
			{
				Thread.sleep(1000);
				dependedMGs = submitMapGroups(etlPool, dependedMGs, indexMap);
			}
		}
		if(mapGroups == null || mapGroups.size() == 0)
		{
			return;
		}
		boolean isDone = true;
		List<String> checkMapGroups = new ArrayList<String>();
		//All depended map groups will be executed after executedMGs are finished
		while(true)
		{
			//Nothing is running yet, so keep trying to submit the depended map groups
			if((mapGroups == null || mapGroups.size() == 0) && dependedMGs != null && dependedMGs.size() > 0)
			{
				Thread.sleep(1000);
				dependedMGs = submitMapGroups(etlPool, dependedMGs, indexMap);
				continue;
			}
			// The loop walks checkMapGroups, not mapGroups, because the body removes finished
			// groups from mapGroups.
			TaskUtil.copyStringList(mapGroups,checkMapGroups);
			isDone = true;
			for(String mapGroup : checkMapGroups)
			{
				boolean mDone = true;
				// True marks a group whose futures have not yet been finalized here; false or null
				// means it was already handled.
				Boolean mFirstDone = this.mapDoneMap.get(mapGroup);
				List<Future<Void>> etlFutures = this.mapETLFuturesMap.get(mapGroup);
				// A group counts as unfinished as long as any one of its futures is not done,
				// whether it completed, failed or was cancelled.
				if(etlFutures != null)
				{
					for(Future<Void> etlFuture : etlFutures)
					{
						boolean fDone = etlFuture.isDone();
						if(fDone == false)
						{
							mDone = false;
							break;
						}
					}
				}
				// A single unfinished group keeps isDone false for this pass.
				if(mDone == false)
				{
					if(isDone == true)
					{
						isDone = false;
					}
				}
				else if(mFirstDone != null && mFirstDone == true)
				{
					//If some sub-tasks are not started, and call the checkAlive.
					//Or some tasks failed.
					//To make sure the mapGroup will be marked to be finished.
					mapETLFuturesMap.remove(mapGroup);
					// The group is dropped from tracking and flagged as handled before its status
					// is updated, so later passes skip it.
					mapGroups.remove(mapGroup);
					this.mapDoneMap.put(mapGroup,false);					

					TaskStatus status = ETLStatusStorage.getTaskStatus(mapGroup);
					// A null failed resource counter is treated as zero failures.
					AtomicLong failedResources = status.getFailedResources();
					long failed = 0;
					if(failedResources != null)
					{
						failed = failedResources.get();
					}
					boolean childFailed = false;
					List<TaskStatus> childrenStatus = status.getChildrenStatus();
					if(childrenStatus != null)
					{
						for(TaskStatus childStatus : childrenStatus)
						{
							if(TaskStatusType.Failed == childStatus.getStatusType())
							{
								childFailed = true;
								break;
							}
						}
					}
					// A group counts as failed if any resource failed, any child task failed, or
					// the group itself was already marked failed; otherwise it is marked
					// successful, unless it was cancelled.
					if(failed > 0 || childFailed || TaskStatusType.Failed == status.getStatusType())
					{
						status.setStatusType(TaskStatusType.Failed);
						this.logger.error(ETLMessages.getServerString("SCHEDULE_ERROR_MAPGROUP_END_FAILED",new Object[]{mapGroup}));
					}
					else if(!status.isCancelled())
					{
						status.setStatusType(TaskStatusType.Success);
						this.logger.info(ETLMessages.getServerString("SCHEDULE_INFO_MAPGROUP_END_SUCCESS",new Object[]{mapGroup}));
					}
					// The replace map is reset and the end time is stamped before taskFinish,
					// whatever the outcome; a cancelled group with no failures keeps its existing
					// status type.
					MapGroupStorage.initReplaceMap(mapGroup);
					status.setEndTime(System.currentTimeMillis());
					ETLStatusStorage.taskFinish(mapGroup);
					// While held-back groups remain, another pass is forced. The resubmission
					// below may start groups whose dependency has just finished.
					if(dependedMGs != null && dependedMGs.size() > 0)
					{
						isDone = false;
					}
					dependedMGs = submitMapGroups(etlPool, dependedMGs, indexMap);
					this.logger.info(ETLMessages.getServerString("SCHEDULE_INFO_MAPGROUP_END_STATUS",
							new Object[]{mapGroup,status}));
				}
			}
			// Checks every future of the unfinished groups with checkAlive. Any future for which
			// it throws is cancelled, and the poll repeats every 250 ms.
			if(isDone == false)
			{
				for(String mapGroup : checkMapGroups)
				{
					List<Future<Void>> etlFutures = this.mapETLFuturesMap.get(mapGroup);
					if(etlFutures != null)
					{
						for(Future<Void> etlFuture : etlFutures)
						{
							try
							{
								DCSThreadUtil.checkAlive(etlFuture);
							}
							catch(Exception e)
							{
								etlFuture.cancel(true);
							}
						}
					}
				}
				Thread.sleep(250);
			}
			if(isDone == true)
			{
				break;
			}
		}
	}

	/**
	 * Keeps the input order and any duplicates of the input names that appear in
	 * LICENSES_MAPGROUPS; getDMMaps and getODSMaps do the same with their own lists.
	 */
	private List<String> getLicensingMaps(List<String> origMapGroups) {
		List<String> LicMaps = new ArrayList<String>();
		List<String> comparison;
		for(String name:origMapGroups)
		{
			comparison = Arrays.asList(MapGroupConstants.LICENSES_MAPGROUPS);
			for(String comp:comparison)
			{
				if(name.equals(comp))
					LicMaps.add(name);
			}
		}
		return LicMaps;
	}

	private List<String> getDMMaps(List<String> origMapGroups) {
		List<String> DMMaps = new ArrayList<String>();
		List<String> comparison;
		for(String name:origMapGroups)
		{
			comparison = Arrays.asList(MapGroupConstants.DATAMART_MAPGROUPS);
			for(String comp:comparison)
			{
				if(name.equals(comp))
					DMMaps.add(name);
			}
		}
		return DMMaps;
	}

	private List<String> getODSMaps(List<String> origMapGroups) {
		List<String> ODSMaps = new ArrayList<String>();
		List<String> comparison;
		for(String name:origMapGroups)
		{
			comparison = Arrays.asList(MapGroupConstants.ODS_MAPGROUPS);
			for(String comp:comparison)
			{
				if(name.equals(comp))
					ODSMaps.add(name);
			}
		}
		return ODSMaps;
	}

	/**
	 * True if any name in LICENSES_MAPGROUPS has a stored status that isJobRunning reports as
	 * running. Names with no status are skipped, and the other two isRunning methods work the same
	 * way over their own lists.
	 */
	private boolean isRunningLicensing()
	{
		boolean isRunning = false;
		for(String name:Arrays.asList(MapGroupConstants.LICENSES_MAPGROUPS))
		{
			TaskStatus mapStatus = ETLStatusStorage.getTaskStatus(name);
			if(ETLStatusStorage.getTaskStatus(name) == null || mapStatus == null)
			{
				continue;
			}
			if(isJobRunning(mapStatus))
			{
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	private boolean isRunningDM() {
		boolean isRunning = false;
		for(String name:Arrays.asList(MapGroupConstants.DATAMART_MAPGROUPS))
		{
			TaskStatus mapStatus = ETLStatusStorage.getTaskStatus(name);
			if(ETLStatusStorage.getTaskStatus(name) == null || mapStatus == null)
			{
				continue;
			}
			if(isJobRunning(mapStatus))
			{
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	private boolean isRunningODS() {
		boolean isRunning = false;
		for(String name:Arrays.asList(MapGroupConstants.ODS_MAPGROUPS))
		{
			TaskStatus mapStatus = ETLStatusStorage.getTaskStatus(name);
			if(ETLStatusStorage.getTaskStatus(name) == null || mapStatus == null)
			{
				continue;
			}
			if(isJobRunning(mapStatus))
			{
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
	/**
	 * Returns the names of the groups held back for dependencies, or null if none were held back.
	 * Every other group is either skipped, finished at once, or registered and submitted.
	 */
	private List<String> submitMapGroups(ThreadPoolExecutor etlPool,
			List<String> origMapGroups, ConcurrentMap<String, AtomicInteger> indexMap) throws ETLException
	{
		List<String> dependedMGs = null;
		if(origMapGroups == null || origMapGroups.size() == 0)
		{
			return dependedMGs;
		}
		for(String mapGroupURI : origMapGroups)
		{
			MapGroup mg = MapGroupStorage.getMapGroup(mapGroupURI);
			if(mg == null)
			{
				// An unknown URI stops the whole submission with an ETLException, and groups
				// earlier in the list stay submitted.
				throw new ETLException(ETLMessages.getServerString("SCHEDULE_ERROR_CAN_NOT_FIND_MAPGROUP",
						new Object[]{mapGroupURI}));
			}
			List<BaseResourceGroup> brgs = mg.getBaseResourceGroups();
			// A non-SQL group with no base resource groups is skipped without any task status
			// being created.
			if(brgs.size() == 0 && !(mg instanceof SQLMapGroup))
			{
				this.logger.debug("The map group "+mapGroupURI+" does not contain any base resource groups.");
				continue;
			}
			List<ResourceGroup> rgs = new ArrayList<ResourceGroup>();
			String mgVersion = mg.getVersion();
			for(BaseResourceGroup brg : brgs)
			{
				List<ResourceGroup> tempRGs = brg.getResourceGroups();
				for(ResourceGroup rg : tempRGs)
				{
					String rgVersion = rg.getVersion();
					// Only available resource groups are kept, and when the map group has a
					// version, only those with the same version. For example, with mgVersion "2",
					// an rg with version "2" is kept, while one with version null or "1" is
					// dropped; with mgVersion null, every available rg is kept.
					if(rg.isAvailable() && (mgVersion == null ||
							(rgVersion != null && rgVersion.equals(mgVersion))))
					{
						rgs.add(rg);
					}
				}
			}
			// The dependency check comes after the resource groups are gathered but before any
			// status is created, so a held-back group has no status until it is submitted.
			if(isDependMGFinished(origMapGroups,mg) == false)
			{
				if(dependedMGs == null)
				{
					dependedMGs = new ArrayList<String>();
				}
				dependedMGs.add(mg.getName());
				continue;
			}

			TaskStatus mgStatus = ModelUtil.createTaskStatus(mapGroupURI,true);
			// The value returned by addTaskStatus replaces the local status, and the start time
			// and Running type are set on that returned object.
			mgStatus = ETLStatusStorage.addTaskStatus(mgStatus);
			mgStatus.setStartTime(System.currentTimeMillis());
			mgStatus.setStatusType(TaskStatusType.Running);
			this.logger.debug("Create the task status for the map group "+mapGroupURI+".");

			// A non-SQL group with no matching resource groups is marked successful and finished
			// at once, and is not added to the tracking fields.
			if(rgs.size() == 0 && !(mg instanceof SQLMapGroup))
			{
				mgStatus.setStatusType(TaskStatusType.Success);
				mgStatus.setEndTime(System.currentTimeMillis());
				ETLStatusStorage.taskFinish(mapGroupURI);
				this.logger.info(ETLMessages.getServerString("SCHEDULE_INFO_MAPGROUP_END_STATUS",
						new Object[]{mapGroupURI,mgStatus}));
				this.logger.debug("The ETL task status of the map group "+mapGroupURI+" has been set success" +
						" for containing empty resource groups.");
				continue;
			}

			List<Future<Void>> etlFutures = new ArrayList<Future<Void>>();
			// The group is registered in all three tracking fields before its tasks are submitted,
			// so processAreas can poll it.
			this.mapETLFuturesMap.put(mapGroupURI, etlFutures);
			this.mapGroups.add(mapGroupURI);
			this.mapDoneMap.put(mapGroupURI, true);
			if(executedMGs != null && !executedMGs.contains(mapGroupURI))
			{
			    executedMGs.add(mapGroupURI);
			}
			if(!(mg instanceof SQLMapGroup))
			{
				for(ResourceGroup rg : rgs)
				{
					BaseResourceGroup brg = rg.getBaseResourceGroup();
					// Each resource group gets its own child status under the map group status.
					// That child status is passed to the task, and isJobRunning walks these
					// children.
					TaskStatus rgStatus = ModelUtil.createTaskStatus(rg.getName(),false);
					if(mgStatus != null)
					{
						mgStatus.getChildrenStatus().add(rgStatus);
						this.logger.debug("The ETL task status of the resource group "+rg.getName()+
								" has been added to the ETL task status of the map group"+mapGroupURI+".");
					}
					ETLBaseTask etlTask = null;
					// DB-type resource groups run as ETLDBTask, and every other type runs as
					// ETLTask; each one is submitted as its own future.
					if(RGType.DB == rg.getType())
					{
						etlTask = new ETLDBTask(mg,brg,rg,this.dbType,this.jdbcStr,
								this.enableSecurity,indexMap,rgStatus);
					}
					else
					{
						etlTask = new ETLTask(mg,brg,rg,this.dbType,this.jdbcStr,
								this.enableSecurity,indexMap,rgStatus);
					}
					if(etlTask != null)
					{
						etlFutures.add(etlPool.submit(etlTask));
						this.logger.info(ETLMessages.getServerString("SCHEDULE_INFO_MAPGROUP_ETL_SUBMITTED",new Object[]{
								mg.getName(),rg.getName()}));	        			    
					}
				}
			}
			else
			{
				// A SQL map group is run as a single PureSQLTask for the whole group, which is
				// given the map group's status instead of a child status.
				ETLBaseTask etlTask = new PureSQLTask(mg,this.dbType,this.jdbcStr,
						this.enableSecurity,mgStatus);
				if(etlTask != null)
				{
				    etlFutures.add(etlPool.submit(etlTask));
	                this.logger.info(ETLMessages.getServerString("SCHEDULE_INFO_MAPGROUP_SQLETL_SUBMITTED",new Object[]{
	                        mg.getName()}));                        
				}
			}

			this.logger.info(ETLMessages.getServerString("SCHEDULE_INFO_MAPGROUP_BEGIN",new Object[]{mapGroupURI}));
		}
		return dependedMGs;
	}
}
