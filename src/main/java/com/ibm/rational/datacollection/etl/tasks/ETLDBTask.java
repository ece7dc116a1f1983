/*
 * Runs one ETL task for a resource group: call takes a connection from ConnectionPool, submits an
 * ETLSubTask per eligible resource to the inherited resourceExecutor, and keeps each Future in
 * resourceFutureMap by resource name. It then polls the futures; each finished resource has its
 * modified-since time stored and may release held-back dependents, which submitResources then
 * submits. Afterwards it cancels leftover work on error or cancellation, sets the final status
 * from the shared TaskStatus, shuts the executor down and writes the ETL info, closing any
 * connection and flushing the loggers in a finally block.
 */
package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.etl.utils.TaskUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.utils.DateUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ETLDBTask extends ETLBaseTask {
    
    // Map to save the future of resources
    private Map<String,Future<Void>> resourceFutureMap = new HashMap<String,Future<Void>>();

    public ETLDBTask(MapGroup mg, BaseResourceGroup brg, ResourceGroup rg, DBType type, String jdbcStr, boolean enableSecurity, ConcurrentMap<String, AtomicInteger> indexMap, TaskStatus status) {
        super(mg, brg, rg, type, jdbcStr, enableSecurity, indexMap, status);
        
    }
    

    @Override
    public Void call() throws Exception {
        Connection con = null;
        try{
            initialize();
            
            // Null when type or jdbcStr is null; a full pool or failed connect throws into the
            // catch below.
            con = ConnectionPool.createConnection(type, jdbcStr, enableSecurity, logger);
    
            // Taken before any subtask starts and later stored as each finished resource's
            // modified-since, so it is no later than the start of that resource's load.
            String startTime = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss.SSS");
    
            
            // First round, nothing running yet: returns the resources held back for later rounds,
            // or null when resources is empty.
            List<DCSResource> dependedResources = submitResources(resources, resources, null, con);
            
            boolean resourceSuccess = true;
            
            boolean isDone = true;
            Set<String> resourceSet = new HashSet<String>();
            
            // Wait for all the resources to be done and run.
            do{
                isDone = true;
                try{
                    Set<String> keys = resourceFutureMap.keySet();
                    // Iterates a copy because removing finished entries and submitResources adding
                    // new ones would otherwise change the map during iteration.
                    TaskUtil.copyStringSet(keys, resourceSet);
                    for(String resource:resourceSet){
                        Future<Void> resourceFuture = resourceFutureMap.get(resource);
                        
                        // A pass stops at the first unfinished future, sleeps 250 ms and restarts
                        // from a fresh snapshot, so finished resources later in iteration order
                        // wait for a later pass.
                        if(resourceFuture.isDone()){
                            // Get the error before running the dependent resources.
                            resourceFuture.get();
                            // Removed before submitResources so the live key view passed to it no
                            // longer lists this resource.
                            resourceFutureMap.remove(resource);
                            
                            // Update the modifiedsince in the database for resource.
                            boolean updated = JDBCUtil.updateResourceModifiedSince(con, type, rg.getURL(), resource, startTime, "D", false);
                            if(updated){
                                logger.info(ETLMessages.getServerString("ETL_INFO_UPDATE_MODIFIEDSINCE", new Object[]{resource,startTime}));
                            }else{
                                logger.error(ETLMessages.getServerString("ETL_ERROR_FAILED_UPDATE_MODIFIEDSINCE", new Object[]{resource}));
                            }
                            // Run the depended resources 
                            dependedResources = submitResources(dependedResources, resources, resourceFutureMap.keySet(), con);
            
                            // Held-back resources keep polling going even when this pass finds
                            // everything finished.
                            if(dependedResources !=null && dependedResources.size() > 0)
                                isDone = false;
                        }
                        else{
                            isDone = false;
                            Thread.sleep(250);
                            break;
                        }
                    }
                } catch(Exception e){
                    // Typically the ExecutionException from get() when a subtask failed; polling
                    // stops and the leftovers are cancelled below.
                    resourceSuccess = false;
                    logger.error(ETLMessages.getServerString("ETL_SUBTASK_ERROR_FAILED"),e);
                    break;
                }
                
            }while(!isDone && !status.isCancelled());
            
            // Cancel all the running resources if there's an exception or the task is cancelled.
            if(!resourceSuccess || status.isCancelled()){
                Set<String> keys = resourceFutureMap.keySet();
                for(String resource:keys){
                    Future<Void> resourceFuture = resourceFutureMap.get(resource);
                    // cancel(true) also interrupts subtasks already running; the map isn't
                    // modified in this loop, so its key set is read directly.
                    resourceFuture.cancel(true);
                }
                
                // Terminate current task early if it was cancelled without an exception.
                if(status.isCancelled() && resourceSuccess){
                    // Leaves status, end time and ETL info unwritten; the finally block still
                    // runs.
                    return null;
                }
            }
    
            // Get the resource status.
            AtomicLong failedResources = status.getFailedResources();
            boolean isTaskFailed = false;
            long failed = 0;
            if (failedResources != null) {
                failed = failedResources.get();
            }
            // A failed-resource count takes precedence: 2 failed logs that count and marks Failed,
            // 0 failed with a polling error just marks Failed, 0 with no error gives Success.
            if (failed > 0) {
                isTaskFailed = true;
                status.setStatusType(TaskStatusType.Failed);
                logger.error(ETLMessages.getServerString("ETL_ERROR_FAILED_RESOURCES", new Object[]{failed}));
            } else if(!resourceSuccess){
                isTaskFailed = true;
                status.setStatusType(TaskStatusType.Failed);
            } else{
                status.setStatusType(TaskStatusType.Success);
            }
            
            
            // Shut down before the end time is taken, so the recorded end includes waiting for
            // subtasks to stop.
            DCSThreadUtil.shutdownExecutor(resourceExecutor, ETLConstants.AWAIT_TERMINATION_TIMEOUT, ETLConstants.TOTAL_TERMINATATION_WAIT, "resource", logger);
            status.setEndTime(System.currentTimeMillis());
            JDBCUtil.updateETLInfo(type, jdbcStr, mg, status, rg, false, "_0000000000000000000000");
            
            if(isTaskFailed){
                logger.error(ETLMessages.getServerString("ETL_ERROR_TASK_STATUS", new Object[] {rg.getName(), status}));
            } else {
                logger.info(ETLMessages.getServerString("ETL_INFO_TASK_STATUS", new Object[] {rg.getName(), status}));
            }
            logger.info(ETLMessages.getServerString("ETL_INFO_TASK_END", new Object[]{rg.getName()}));
        }catch(Exception e){
            if(resourceExecutor!=null)
                DCSThreadUtil.shutdownExecutor(resourceExecutor, ETLConstants.AWAIT_TERMINATION_TIMEOUT, ETLConstants.TOTAL_TERMINATATION_WAIT, "resource", logger);
            // Status is marked Failed with an end time before the exception goes back to the
            // caller.
            status.setEndTime(System.currentTimeMillis());
            status.setStatusType(TaskStatusType.Failed);
            logger.error(null,e);
            throw e;
        }finally{
            if(con != null){
                // Closes only if the pool still tracks it, which frees the slot taken at the
                // start.
                ConnectionPool.closeConection(con);
            }
            LoggerUtil.flushAndRemoveETLLoggers();
            logger.debug(new StringBuilder("ETL task ").append(rg.getName()).append(" flushes the logger buffer and remove its etl and etl data loggers.").toString());
        }
        
        return null;
    }
    
    

    /**
     * Submits each resource of realResources that is in containedResources, has a non-empty
     * statement and is not in the list getDependedResourcesList builds from realResources,
     * wholeresources and the running names in keys; that list is returned for a later retry.
     */
    private List<DCSResource> submitResources(List<DCSResource> realResources, List<DCSResource> wholeresources, Set<String> keys, Connection con) throws ETLException {

        List<DCSResource> result = null;
        if(realResources == null || realResources.size() == 0)
            return result;
        result = ModelUtil.getDependedResourcesList(realResources, wholeresources, keys);
        for(DCSResource resource:realResources){
            
            
            if(containedResources.contains(resource) && !result.contains(resource)){
                String statement = resource.getStatement();
                if(statement==null||statement.length()==0)continue;
                // Cancellation ends the round, leaving later resources unsubmitted; it is checked
                // again after the database lookup below.
                if(status.isCancelled()) break;
            
                // Get resource modified since and F/D loads
                String[] modifiedArray = JDBCUtil.getResourceModifiedSince(con, rg.getURL(), resource.getName());
                String modifiedsince = null;
                boolean isDeltaLoad = true;
                // Expects {modifiedsince, loadType}: only exactly F selects a full load, so {t, F}
                // gives a full load with modifiedsince t, {t, D} a delta load with modifiedsince
                // t, and a missing or wrongly sized array a delta load with null modifiedsince.
                if(modifiedArray != null && modifiedArray.length == 2){
                    modifiedsince = modifiedArray[0];
                    String loadType = modifiedArray[1];
                    if(loadType != null && "F".equals(loadType)){
                        isDeltaLoad = false;
                    }
                }
                logger.debug(new StringBuilder("The resource \"").append(resource).append("\"'s modifiedsince is ").append(modifiedsince).append(" and deltaload is ").append(isDeltaLoad).append(".").toString());
            
                if (isCancelled()) {
                    break;
                }
            
                // Submit individual resource task.
                ETLSubTask resourceTask = new ETLSubTask(mg,brg,rg,type,jdbcStr, enableSecurity, indexMap,status,resource,modifiedsince,logger,logger_data,null,null,null,null,ETLConstants.DEFAULT_ETL_DB2DB_CONSUMER_THREADS_SIZE,ETLConstants.DEFAULT_ETL_STORAGE_SIZE*10,isBatch,isDeltaLoad,startTime);
                Future<Void> resourceFuture = resourceExecutor.submit(resourceTask);
                // Keyed by name, so a duplicate name replaces the earlier future.
                resourceFutureMap.put(resource.getName(), resourceFuture);
            }
        }
        
        return result;
    }
    
}
