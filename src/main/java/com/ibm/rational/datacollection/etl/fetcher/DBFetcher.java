/*
 * Runs one resource's SQL statement against a database resource group and offers each result row
 * to the shared ETL storage as a ResourceRow. call() fills in the statement's parameters, passing
 * modifiedSince only on a delta load, and opens a pooled connection. It reads the column names
 * from the prepared statement before executing it, then turns each result row into one InRow keyed
 * by column name. The count of stored rows is kept both in this fetcher's fetchResources and in
 * the retrievedResources counter shared with other fetchers. cancel() can be called from another
 * thread; it closes the connection and sets the volatile flag that the row loop checks.
 */
package com.ibm.rational.datacollection.etl.fetcher;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * It retrieves the data from the resource which is stored in the database.
 */
public class DBFetcher extends BaseFetcher
{
   
   /**
    * Kept in a field rather than a local so that cancel(), running on another thread, can close
    * it; it stays null until call() opens it.
    */
   private Connection dbConn = null;
   
   public DBFetcher( ResourceGroup rg, DCSResource resource, String modifiedSince,
         DataStorage<ResourceRow> storage, AtomicLong retrievedResources,
         boolean isDeltaLoad, Logger logger )
   {
      super( rg, resource, modifiedSince, storage, retrievedResources, isDeltaLoad, logger );
   }
   
   @Override
   public Void call() throws Exception
   {
      // Missing configuration ends the fetch without offering rows and without the begin or end
      // log messages.
      if ( rg == null || resource == null || storage == null )
      {
         return null;
      }
      
      logger.info(ETLMessages.getServerString( "FETCHER_INFO_BEGIN", new Object[] { resource } ));
      
      // The group type is checked before a connection is opened, so nothing has to be released on
      // this error.
      if ( RGType.DB != rg.getType() )
      {
         throw new ETLException( "DBFETCHER_ERROR_ONLY_SUPPORT_DBRG" );
      }
      
      dbConn = ConnectionPool.createConnection(  rg.getDBType(), rg.getURL(),
            rg.getUser(), rg.getPassword(), false, true, logger);
      // A null connection also ends the fetch quietly, skipping the end-of-fetch log.
      if ( dbConn == null )
      {
         return null;
      }
      
      // The time consumed reading and parsing the resources,
      // They will be printed in ETL logger.
      long sumReadTime = 0; // milliseconds
      long sumParsingTime = 0; // milliseconds
      PreparedStatement preStmt = null;
      ResultSet rs = null;
      try
      {
         long stime = System.currentTimeMillis();
         
         // modifiedSince is substituted only on a delta load; the constructor already turns delta
         // off when the resource itself requires a full load.
         String statement = ETLExecutionUtil.setParamsValuesForStatement( rg.getDCSThreadLocalParameters(), 
               resource.getStatement(), isDeltaLoad ? modifiedSince:null);
         // The DB2 read-only clause is appended after parameter substitution, so it is always the
         // last part of the statement.
         if(DBType.DB2 == rg.getDBType()) {
            statement = statement + " FOR FETCH ONLY"; 
         }
         logger.debug( "The resource \"" + resource + "\"'s and the statement is "
               + statement + ".");
         
         // Reset the number of the retrieved resources.
         fetchResources = 0;
            
         try
         {
            preStmt = dbConn.prepareStatement( statement );
         }
         catch ( SQLException e )
         {
            throw new FetcherException(
                  "DBFETCHER_ERROR_RESOURCE_EXECUTE_STATEMENT", e,
                  new Object[] { statement } );
         }
         if ( preStmt == null )
         {
            throw new NullPointerException( ETLMessages.getServerString( "DBFETCHER_ERROR_RESOURCE_STATEMENT_ISNULL" ) );
         }
         // The fetch size is twice DEFAULT_ETL_STORAGE_SIZE, and the same value is set again on
         // the result set after execution.
         preStmt.setFetchSize( ETLConstants.DEFAULT_ETL_STORAGE_SIZE * 2 );
         preStmt.setQueryTimeout( ETLConstants.JDBC_QUERY_WAIT_TIMEOUT );

         // Get the selected columns' names.
         List<String> columns = null;
         try
         {
            // Column names come from the prepared statement's metadata before execution; their
            // order must match the 1-based indexes read in the row loop.
            columns = JDBCUtil.getSelectedColumnsFromPreparedStatement( preStmt );
         }
         catch ( SQLException e )
         {
            throw new FetcherException(
                  "DBFETCHER_ERROR_RESOURCE_STATEMENT_NOCOLUMNS", e,
                  new Object[] { statement } );
         }
         if ( columns == null || columns.size() == 0 )
         {
            throw new ETLException(
                  "DBFETCHER_ERROR_RESOURCE_STATEMENT_ISNULL",
                  new Object[] { statement } );
         }

         // Execute the query and get the result set.
         try
         {
            rs = preStmt.executeQuery();
         }
         catch ( SQLException e )
         {
            throw new FetcherException(
                  "DBFETCHER_ERROR_RESOURCE_EXECUTE_STATEMENT", e,
                  new Object[] { statement } );
         }
         // rtime splits the timing: stime to rtime covers preparation and execution (read time),
         // and rtime to ptime covers walking the rows and offering them (parsing time).
         long rtime = System.currentTimeMillis();

         rs.setFetchSize( ETLConstants.DEFAULT_ETL_STORAGE_SIZE * 2 );
         // Get the data from the result set and store the retrieved resource to the ETL storage.
         while ( rs.next() && !isCancelled )
         {
            // As the data is retrieved from the database,
            // each resource has only 1 resource row,
            // each resource row has only 1 in row,
            // each in row has many in columns (the number of columns)
            List<InRow> inRowList = new ArrayList<InRow>();
            InRow inRow = ModelUtil.createInRow();
            // The selected columns' index in ResultSet object starts from 1.
            int i = 1;
            // The i-th name is paired with result column i, starting at 1, and every value is read
            // as a string.
            for ( String column : columns )
            {
               // Get the column's value.
               String value = null;
               try
               {
                  value = rs.getString( i );
               }
               catch ( SQLException e )
               {
                  throw new FetcherException(
                        "DBFETCHER_ERROR_RESOURCE_GETSTRING", e,
                        new Object[] { statement } );
               }
               InColumn inColumn = ModelUtil.createInColumn();
               inColumn.setValue( value );
               inRow.getInColumns().put( column, inColumn );
               i++;
            }
            // Assemble the objects into the resource row.
            inRowList.add( inRow);
            ResourceRow resourceRow = ModelUtil.createResourceRow( inRowList );
            
            boolean offerSuccess = false;
            // A second cancel check, so a cancellation that arrives while a row is being converted
            // does not offer that row.
            if( isCancelled ){
               break;
            }
            try
            {
               // Blocks for up to QUEUE_WAIT_TIMEOUT minutes while the storage is full. An
               // interrupt, such as the one sent by future.cancel(true), is logged and leaves
               // offerSuccess false, which leads to the failure path below.
               offerSuccess = storage.offer( resourceRow, ETLConstants.QUEUE_WAIT_TIMEOUT,
                     TimeUnit.MINUTES );
               if ( !offerSuccess)
               {
                  logger
                        .trace(
                              "The fetcher mostly waits for " + ETLConstants.QUEUE_WAIT_TIMEOUT + 
                              " minutes to put the retrieved resources to the ETL storage when it is full.");
               }
            }
            catch ( InterruptedException e )
            {
               logger.error( null, e );
            }

            // Each resource is closed and then set to null before throwing, so the finally block
            // does not close it a second time.
            if ( !offerSuccess )
            {
               // Release the database resources before failing.
               if ( rs != null )
               {
                  rs.close();
                  rs = null;
               }
               if ( preStmt != null )
               {
                  preStmt.close();
                  preStmt = null;
               }
               if ( dbConn != null )
               {
                  ConnectionPool.closeConection( dbConn );
                  dbConn = null;
               }
               throw new FetcherException( "SAXHANDLER_ERROR_OFFER_TIMEOUT",
                     new Object[] { ETLConstants.QUEUE_WAIT_TIMEOUT } );
            }
            
            // The shared counter is incremented only after a successful offer, so it counts rows
            // actually stored by all fetchers together.
            retrievedResources.incrementAndGet();
            // Log the progress every 5000 resources.
            fetchResources++;
            // Progress is logged at rows 5000, 10000 and so on.
            if ( fetchResources % 5000 == 0 )
            {
               logger.info( ETLMessages.getServerString( "FETCHER_INFO_RETRIEVED_RESOURCES_NUMBER",
                           new Object[] { fetchResources, resource} ));
            }
         }
         // Calculate the time consumed to retrieve the resources.
         long ptime = System.currentTimeMillis();
         sumReadTime = sumReadTime + (rtime - stime);
         sumParsingTime = sumParsingTime + (ptime - rtime);
         
         // Logs the final count unless the last progress message already reported it. For example,
         // 12000 rows gives a final message and 10000 rows does not; zero rows also gives none,
         // because 0 % 5000 is 0.
         if ( fetchResources % 5000 != 0 )
         {
            logger.info( ETLMessages.getServerString( "FETCHER_INFO_RETRIEVED_RESOURCES_NUMBER",
                        new Object[] { fetchResources, resource} ));
         }
      }
      finally
      {
         // This block runs on success, on failure and on cancellation; resources already closed on
         // the offer-timeout path are null by this point and are skipped.
         if ( rs != null )
         {
            rs.close();
         }
         if ( preStmt != null )
         {
            preStmt.close();
         }
         if ( dbConn != null )
         {
            ConnectionPool.closeConection( dbConn );
         }
      }
      
      // Reached only when no exception escaped, which includes a loop that ended early because of
      // cancellation.
      logger.info(
            ETLMessages.getServerString( "FETCHER_INFO_END", 
                  new Object[] { resource, fetchResources, sumReadTime, sumParsingTime } ));
      
      return null;
   }
   
   @Override
   public int getFetchResources()
   {
      return fetchResources;
   }

   @Override
   public <T> void cancel( Future<T> future )
   {
      // The connection is closed before the flag is set, and any exception from closing is
      // swallowed so that the base cancel still runs. call()'s finally block may later close the
      // same connection again.
      if( dbConn != null ){
         try
         {
            ConnectionPool.closeConection( dbConn );
         }
         catch ( Exception e )
         {
            //Do nothing.
         }
      }
      super.cancel(future);
   }
  
}
