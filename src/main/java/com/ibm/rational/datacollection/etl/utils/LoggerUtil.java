/*
 * Gives each thread whose name starts with "dcc_etl" its own pair of log4j loggers. One is for
 * messages and one is for comma-separated data rows, and both are named after the thread.
 * getETLLogger and getETLDataLogger copy the level and the rolling-appender settings of a
 * configured logger onto a non-additive per-thread logger, then cache it in an inheritable
 * thread-local. Threads not named that way get the configured logger back.
 * flushAndRemoveETLLoggers flushes and closes those appenders and clears the caches, so it ends a
 * thread's ETL work. logHeadForETLData and logDataForETLData write the header and rows of the data
 * log.
 */
package com.ibm.rational.datacollection.etl.utils;

import com.hp.hpl.jena.reasoner.IllegalParameterException;
import com.ibm.rational.datacollection.etl.logging.DCCETLRollingAppender;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.nls.ETLMsgKey;
import com.ibm.rational.datacollection.model.DCSResource;

import java.io.File;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LoggerUtil {

	/**
	 * Because these caches are inheritable, a child thread starts out holding its parent's logger.
	 * That is why the getters and the cleanup compare the cached logger's name with the current
	 * thread name.
	 */
	private static InheritableThreadLocal<Logger> loggerETLLocal = new InheritableThreadLocal<Logger>();
	private static InheritableThreadLocal<Logger> loggerETLDataLocal = new InheritableThreadLocal<Logger>();

	/**
	 * Synchronized on the class, so the two getters and the cleanup never build or tear down
	 * loggers at the same time. For thread "dcc_etl_1" with nothing cached, this returns the
	 * logger "dcc_etl_1", which has one appender named "dccetl".
	 */
	public synchronized static Logger getETLLogger(String loggerName) {
		if(loggerName == null) {
			throw new IllegalParameterException("logger name can not be null");
		}
		
		Logger result = loggerETLLocal.get();
		// A rebuild happens when nothing is cached or when the cache holds another ETL thread's
		// logger, such as one inherited from a parent. A thread outside ETL that inherited a
		// logger keeps using it.
		if(result == null || (getCurrentETLThreadName() != null
				&& !getCurrentETLThreadName().equals(result.getName()))) { // need create
			Logger logger = LogManager.getLogger(loggerName);
			if(logger != null) {
				String etlThreadName = getCurrentETLThreadName();
				if(etlThreadName != null) {
					result = LogManager.getLogger(etlThreadName);
					
					// Without this, each event would also go to the appenders of the logger's
					// ancestors, including the root logger.
					result.setAdditivity(false);
					
					// Takes the level from the nearest ancestor that sets one explicitly; this is
					// null when none does.
					Level level = getLevel(logger);
					result.setLevel(level);
					
					DCCETLRollingAppender appender = new DCCETLRollingAppender();
					
					// Looks for an appender named "dccetl" on the configured logger first and then
					// up its parent chain.
					Appender originalAppender = getETLAppender(logger, "dccetl");
					if((originalAppender != null) && 
							(originalAppender instanceof DCCETLRollingAppender)) {
						DCCETLRollingAppender origDCSETLAppender = (DCCETLRollingAppender)originalAppender;
						// to set the file path of the thread logger to be the same with the original logger
						String fileName = origDCSETLAppender.getOrigFile();
						// If the original gives no base path, the file becomes "logs/" plus the
						// thread name, e.g. "logs/dcc_etl_1".
						if(fileName == null) {
							StringBuilder fileBuilder = new StringBuilder();
							fileBuilder.append("logs").append("/").append(etlThreadName);
							fileName = fileBuilder.toString();
						}
						appender.setName("dccetl");
						appender.setFile(fileName);
						// Output stays buffered until the buffer fills or flushAndRemoveETLLoggers
						// flushes it.
						appender.setImmediateFlush(false);
	
						appender.setBufferSize(origDCSETLAppender.getBufferSize());
						appender.setBufferedIO(origDCSETLAppender.getBufferedIO());
	
						appender.setMaximumFileSize(origDCSETLAppender.getMaximumFileSize());
						appender.setMaxBackupIndex(origDCSETLAppender.getMaxBackupIndex());
	
						appender.setLayout(origDCSETLAppender.getLayout());
	
					}
					// LogManager hands back the same logger object for the same name, so a logger
					// built earlier for this thread name may still hold a "dccetl" appender.
					// Removing it first leaves only the new one attached.
					result.removeAppender("dccetl"); // NOTE: try to remove first
	
					// This opens the file with the options set above, so it must run before the
					// appender receives events.
					appender.activateOptions();
					result.addAppender(appender);
					loggerETLLocal.set(result);
				} else {
					// Not the thread of ETL, send the log info to the original logger
					result = logger;
				}
			}
		}
		return result;
	}
	
	public synchronized static Logger getETLDataLogger(String loggerName) {
		if(loggerName == null) {
			throw new IllegalParameterException("logger name can not be null");
		}
		
		Logger result = loggerETLDataLocal.get();
		// The data logger is named after the thread plus "data", e.g. "dcc_etl_1data", and that
		// full name is what gets compared here.
		if(result == null || (getCurrentETLThreadName() != null
				&& !(getCurrentETLThreadName() + "data").equals(result.getName()))) { // need create
			Logger logger = LogManager.getLogger(loggerName);
			if(logger != null) {
				String etlThreadName = getCurrentETLThreadName();
				if(etlThreadName != null) {
					result = LogManager.getLogger(new StringBuilder(etlThreadName).append("data").toString());
					
					result.setAdditivity(false);
					
					Level level = getLevel(logger);
					result.setLevel(level);
					
					DCCETLRollingAppender appender = new DCCETLRollingAppender();
					
					Appender originalAppender = getETLAppender(logger, "dccetldata");
					if((originalAppender != null) && 
							(originalAppender instanceof DCCETLRollingAppender)) {
						DCCETLRollingAppender origDCSETLAppender = (DCCETLRollingAppender)originalAppender;
						// to set the data.log file path which is contains the thread name in the origin file path
						String fileName = origDCSETLAppender.getOrigFile();
						
						if(fileName == null) {
							StringBuilder fileBuilder = new StringBuilder();
							fileBuilder.append("logs").append("/").append(etlThreadName);
							
							fileName = fileBuilder.toString();
						} else {
							// The original path is used as a format pattern that receives the
							// thread name. For example, "logs/%s_data.log" becomes
							// "logs/dcc_etl_1_data.log".
							fileName = String.format(fileName, etlThreadName);
						}
						appender.setName("dccetldata");
						appender.setFile(fileName);
						appender.setImmediateFlush(false);
	
						appender.setBufferSize(origDCSETLAppender.getBufferSize());
						appender.setBufferedIO(origDCSETLAppender.getBufferedIO());
	
						appender.setMaximumFileSize(origDCSETLAppender.getMaximumFileSize());
						appender.setMaxBackupIndex(origDCSETLAppender.getMaxBackupIndex());
	
						appender.setLayout(origDCSETLAppender.getLayout());
					}
					// Same reason as in getETLLogger: a reused logger may still carry an older
					// "dccetldata" appender.
					result.removeAppender("dccetldata"); // NOTE: try to remove first
	
					appender.activateOptions();
					result.addAppender(appender);
					loggerETLDataLocal.set(result);
				} else {
					// Not the thread of ETL, send the log info to the original logger
					result = logger;
				}
			}
		}
		return result;
	}
	
	/**
	 * An appender is closed only when the cached logger's name matches the current thread. A
	 * thread holding its parent's inherited logger just drops the reference and leaves the
	 * parent's file open.
	 */
	public synchronized static void flushAndRemoveETLLoggers() {
		Logger result = loggerETLLocal.get();
		if(result != null) {
			Appender ap = getETLAppender(result, "dccetl");
			if(ap != null && result.getName().equals(getCurrentETLThreadName())) {
				if(ap instanceof DCCETLRollingAppender) {
					((DCCETLRollingAppender)ap).flush();
				}
				ap.close();
			}
			// Clearing the cache makes the next getETLLogger call on this thread build a fresh
			// logger.
			loggerETLLocal.set(null);
		}
		result = null;
		result = loggerETLDataLocal.get();
		if(result != null) {
			Appender ap = getETLAppender(result, "dccetldata");
			if(ap != null && result.getName().equals(getCurrentETLThreadName() + "data")) {
				if(ap instanceof DCCETLRollingAppender) {
					((DCCETLRollingAppender)ap).flush();
				}
				ap.close();
			}
			loggerETLDataLocal.set(null);
		}
	}
	
	
	/**
	 * Returns the thread name only when it starts with "dcc_etl", otherwise null. Callers read
	 * null as "not an ETL thread".
	 */
	public static String getCurrentETLThreadName() {
		String result = null;
		String threadName = Thread.currentThread().getName();
		if((threadName != null) && (threadName.startsWith("dcc_etl"))) {
			result = threadName;
		}
		
		return result;
	}
	
	/**
	 * The header is skipped when the data appender's file already exists and is not empty, so
	 * reopening a file does not add a second header. If no rolling "dccetldata" appender is found,
	 * the header is always written.
	 */
	public static void logHeadForETLData(Logger logger) {
		if(logger == null) {
			return;
		}
		
		Appender dataAppender = getETLAppender(logger, "dccetldata");
		if(dataAppender != null && (dataAppender instanceof DCCETLRollingAppender)) {
			String filePath = ((DCCETLRollingAppender)dataAppender).getFile();
			File file = new File(filePath);
			if(file.exists() && (file.length() > 0)) {
				return;
			}
		}
		
		StringBuilder headBuilder = new StringBuilder();
		
		// Seventeen columns, in the order that the first logDataForETLData overload writes its
		// fields.
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_RESOURCE")).append(",");
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_THREAD")).append(",");
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_TABLEMAPPING")).append(",");
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_DBTABLE")).append(",");
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_INSERTROWS")).append(",");
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_UPDATEROWS")).append(",");
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_TOTALEXECUTEDSQL")).append(",");
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_SQLCOSTTIME")).append(",");
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_TRANSFORMFILTER_COSTTIME")).append(",");
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_TRANSFORM_COSTTIME")).append(",");
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_TRANSFORMLOCK_COSTTIME")).append(",");
		headBuilder.append(ETLMessages.getServerString("ETL_DATA_TITLE_TRANSFORMCHECKDK_COSTTIME")).append(",");
		headBuilder.append(ETLMessages.getServerString(ETLMsgKey.ETL_DATA_TITLE_TRANSFORMLOOKUPQUERY_COSTTIME)).append(",");
		headBuilder.append(ETLMessages.getServerString(ETLMsgKey.ETL_DATA_TITLE_TRANSFORMLOOKUPLOCK_COSTTIME)).append(",");
		headBuilder.append(ETLMessages.getServerString(ETLMsgKey.ETL_DATA_TITLE_QUERY_CACHE_HIT)).append(",");
		headBuilder.append(ETLMessages.getServerString(ETLMsgKey.ETL_DATA_TITLE_QUERY_CACHE_MISS)).append(",");
		headBuilder.append(ETLMessages.getServerString(ETLMsgKey.ETL_DATA_TITLE_TRANSFORMPLACEHOLDERINSERT_COSTTIME));
		
		logger.info(headBuilder.toString());
	}
	
	
	/**
	 * Rows are dropped when any text argument is null, and also when every count and time is zero.
	 */
	public static void logDataForETLData(Logger logger,DCSResource resource,
			String threadName, String tableMap, String tableName, int inputRows, int updateRows,
			long sqlCostTime,long filterCostTime, long transCostTime,
			long transLookUpQueryCostTime, long transLookUpLockCostTime, int queryCacheHit, int queryCacheMiss,
			long transPHCostTime, long lockCostTime, long checkDKTime) {
		
		if(logger == null || resource == null || threadName == null || tableMap == null || tableName == null) {
			return;
		}
		
		
		if((inputRows == 0) && (updateRows == 0) &&
		   (0 == sqlCostTime) && (0 == filterCostTime) && (0 == transCostTime) && (0 == transLookUpQueryCostTime)
		   && (0 == transLookUpLockCostTime) && (queryCacheHit == 0) && (queryCacheMiss == 0) && (0 == transPHCostTime)
		   && (0 == lockCostTime) && (0 == checkDKTime)) {
			return;
		}
		StringBuilder headBuilder = new StringBuilder();
		
		headBuilder.append(resource.toString()).append(",");
		headBuilder.append(threadName).append(",");
		headBuilder.append(tableMap).append(",");
		headBuilder.append(tableName).append(",");
		headBuilder.append(inputRows).append(",");//insert rows
		headBuilder.append(updateRows).append(",");//update rows
		// The total is the sum of inserts and updates; for example, 3 inserted and 2 updated gives
		// 5.
		headBuilder.append((inputRows + updateRows)).append(",");//total sql rows
		
		// Each time is divided by 1,000,000,000, so 1500000000 is written as 1.5.
		double sqlTotal = sqlCostTime/1000000000.0;
		headBuilder.append(sqlTotal).append(",");
		
		double filterTotal = filterCostTime/1000000000.0;
		headBuilder.append(filterTotal).append(",");
		
		double transTotal = transCostTime/1000000000.0;
		headBuilder.append(transTotal).append(",");
		
		
		// Lock time comes before check time, matching the header's TRANSFORMLOCK then
		// TRANSFORMCHECKDK columns.
		double lockTTotal = lockCostTime/1000000000.0;
		headBuilder.append(lockTTotal).append(",");
		
		double checkDKTotal = checkDKTime/1000000000.0;
		headBuilder.append(checkDKTotal).append(",");
		
		double transLookUpQueryTotal = transLookUpQueryCostTime/1000000000.0;
		headBuilder.append(transLookUpQueryTotal).append(",");
		
		double transLookUpLockTotal = transLookUpLockCostTime/1000000000.0;
		headBuilder.append(transLookUpLockTotal).append(",");
		
		// The cache hit and miss counts are written as plain integers, not converted like the
		// times.
		headBuilder.append(queryCacheHit).append(",");
		headBuilder.append(queryCacheMiss).append(",");
		
		double transPHTotal = transPHCostTime/1000000000.0;
		headBuilder.append(transPHTotal);
		

		
		logger.info(headBuilder.toString());
	}
	
	/**
	 * Writes a shorter row: the thread name in column 2, the update count in both the update and
	 * total columns, the SQL time in column 8 and the transform time in column 10. All other
	 * fields are empty.
	 */
	public static void logDataForETLData(Logger logger,
			String threadName, int updateRows,
			long sqlCostTime,long transCostTime) {
		
		if(logger == null || threadName == null) {
			return;
		}
		
		
		// Nothing is written when the update count and both times are zero.
		if((updateRows == 0) &&
		   (0 == sqlCostTime) && (0 == transCostTime)) {
			return;
		}
		StringBuilder headBuilder = new StringBuilder();
		
		headBuilder.append("").append(",");
		
		headBuilder.append(threadName).append(",");
		headBuilder.append("").append(",");
		headBuilder.append("").append(",");
		headBuilder.append("").append(",");
		headBuilder.append(updateRows).append(",");//update rows
		headBuilder.append(updateRows).append(",");//total sql rows
		
		double sqlTotal = sqlCostTime/1000000000.0;
		headBuilder.append(sqlTotal).append(",");
		
		headBuilder.append("").append(",");
		
		double transTotal = transCostTime/1000000000.0;
		headBuilder.append(transTotal).append(",");
		
		headBuilder.append("").append(",");
		headBuilder.append("");
		

		
		logger.info(headBuilder.toString());
	}
	
	/**
	 * Walks from the logger up through its parents and returns the first level set explicitly. It
	 * returns null when the logger is null or when no category in the chain sets a level.
	 */
	private static Level getLevel(Category logger) {
		Level result = null;
		
		if(logger == null) {
			return result;
		}
		Category tempC = logger;
		
		while(tempC != null) {
			result = tempC.getLevel();
			if(result == null) {
				tempC = tempC.getParent();
			} else {
				return result;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first appender with this name found on the logger or any ancestor. It returns
	 * null when either argument is null or no category in the chain has that appender.
	 */
	private static Appender getETLAppender(Category logger, String appendName) {
		Appender result = null;
		
		if((logger == null) || (appendName == null)) {
			return result;
		}
		Category tempC = logger;
		
		while(tempC != null) {
			result = tempC.getAppender(appendName);
			if(result == null) {
				tempC = tempC.getParent();
			} else {
				return result;
			}
		}
		
		return result;
	}
}
