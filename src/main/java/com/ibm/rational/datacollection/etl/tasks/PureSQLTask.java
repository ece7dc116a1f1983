/*
 * Runs a map group's plain SQL statements as one transaction inside an ETL task. call fills the
 * group's parameters into each statement, drops empty results and sends the rest as one batch,
 * adding the row count to the shared task status. The finally block commits, or rolls back after
 * an exception, closes the connection and flushes the task's loggers.
 */
package com.ibm.rational.datacollection.etl.tasks;

import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.PureSQL;
import com.ibm.rational.datacollection.model.SQLMapGroup;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.utils.DateUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PureSQLTask extends ETLBaseTask
{
	
	/**
	 * The other base-task slots are passed as null.
	 */
	public PureSQLTask(MapGroup mg, DBType type, String jdbcStr, boolean enableSecurity, TaskStatus mgStatus) {
		super(mg, null, null, type, jdbcStr, enableSecurity, null, mgStatus);
	}

	@Override
	public Void call() throws Exception
	{
		SQLMapGroup sqlMG = null;
		// Map groups of any other type are skipped, and call returns null without opening a
		// connection.
		if(mg instanceof SQLMapGroup)
		{
			sqlMG = (SQLMapGroup)mg;
			Connection con = null;
			// Taken before initialize, so transT also counts initialization, connection setup,
			// parameter loading and statement building.
			long startT = System.nanoTime();
			boolean failed = false;
			try 
			{
				initialize();
				List<PureSQL> pureSQLs = sqlMG.getPureSQLs();
				if(pureSQLs != null && pureSQLs.size() > 0)
				{
					con = ConnectionPool.createConnection(type, jdbcStr, enableSecurity, logger);
					// With auto-commit off, every statement in the batch is committed or rolled
					// back together in the finally block.
					con.setAutoCommit(false);
					
					ETLExecutionUtil.initializeMGParams(sqlMG, con, type, startTime, logger);
					logger.info(ETLMessages.getServerString("ETL_INFO_SQLTASK_SET_PARAMETERS",new Object[]{mg.getName()}));
				
					Statement stmt = con.createStatement();
					List<String> sqlList = new ArrayList<String>();
					for(PureSQL pureSQL:pureSQLs)
					{
						String stmtStr = ETLExecutionUtil.setParamsValuesForStatement(sqlMG.getDCSParameters(), pureSQL.getStatement(), null);
						// A statement whose substitution gives null or an empty string is left out
						// of the batch.
						if (stmtStr != null && stmtStr.length() > 0)
						{
							sqlList.add(stmtStr);
						}
					}
					
					long transT = DateUtil.getDurationNano(startT);
					
					long startT1 = System.nanoTime();
					// Only a positive count is added to the updated rows, so a result of 0 leaves
					// the total unchanged.
					int num = JDBCUtil.executeStatementBatch(stmt, sqlList, mg.getName(), logger);
					long sqlExT = DateUtil.getDurationNano(startT1);
					if (num > 0)
					{
						status.getUpdatedRows().addAndGet(num);
					}
					LoggerUtil.logDataForETLData(logger, threadName, num, sqlExT, transT);
				}
				
				// Record the task end time
				status.setEndTime(System.currentTimeMillis());
				logger.info(ETLMessages.getServerString("ETL_INFO_TASK_STATUS", new Object[] {mg.getName(), status}));
				logger.info(ETLMessages.getServerString("ETL_INFO_TASK_END", new Object[] {mg.getName()}));

			} catch (Exception e) {
				logger.error(null, e);
				// Set task end time
				status.setEndTime(System.currentTimeMillis());
				// If exception thrown, mark current task status as failed.
				status.setStatusType(TaskStatusType.Failed);
				// Set before rethrowing so the finally block rolls back instead of committing.
				failed = true;
				logger.error(ETLMessages.getServerString("ETL_ERROR_TASK_STATUS", new Object[] {mg.getName(), status}));
				throw e;
			} finally {
				// Task commits, or rolls back on failure, and closes the connection upon the task ending
				if (con != null && !con.isClosed()) {
					// Runs only when a connection is still open; an empty statement list opens
					// none, so nothing is committed.
					if (failed) {
						con.rollback();
					} else {
						con.commit();
					}
					ConnectionPool.closeConection(con);
				}

				// Flush and remove the loggers for the task
				LoggerUtil.flushAndRemoveETLLoggers();
				logger.debug(new StringBuilder("ETL task ").append(mg.getName()).append(" flushes the logger buffer and remove its etl and etl data loggers.").toString());
			}
			return null;
		}
		else
		{
			return null;
		}
			
	}
}
