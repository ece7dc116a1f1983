package com.ibm.rational.datacollection.etl.fetcher;

import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.utils.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Base for the fetchers that an executor runs as a Callable. Subclasses implement call() and keep
 * fetchResources up to date.
 */
public abstract class BaseFetcher implements Callable<Void>
{

   /*
    * The number of resources retrieved.
    * The global AtomicLong object, also shared by other DataFetcher objects.
    */
   protected AtomicLong       retrievedResources              = null;
   
   /**
    * The corresponding resource group.
    */
   protected ResourceGroup    rg                              = null;
   
   /**
    * The corresponding resource.
    */
   protected DCSResource      resource                        = null;
   
   /**
    * The modifiedsince parameter's value that is used for the delta load of the resouce group.
    */
   protected String           modifiedSince                   = null;
   
   /**
    * Represents whether it is the delta load request.
    * True: It is the delta load.
    * False: It is the full load.
    */
   protected boolean          isDeltaLoad                     = true;
   
   /**
    * The ETL storage that is used to store the retrieved resources.
    */
   protected DataStorage<ResourceRow> storage                 = null;
   
   /**
    * The logger corresponding to the resource group.
    */
   protected Logger           logger                          = null;
   /**
    * The number of the retrieved resources.
    */
   protected int              fetchResources                  = 0;
   /**
    * Indicate if the fetcher is cancelled.
    */
   protected volatile boolean isCancelled                     = false;
   
   // 1 hour
   private static final long  DELTATIME_PUSHBACK_INTERVAL = 60 * 60 * 1000;
   
   public BaseFetcher( ResourceGroup rg, DCSResource resource, String modifiedSince,
         DataStorage<ResourceRow> storage, AtomicLong retrievedResources,
         boolean isDeltaLoad, Logger logger )
   {
      this.rg = rg;
      this.resource = resource;
      this.modifiedSince = modifiedSince;
      this.storage = storage;
      this.retrievedResources = retrievedResources;
      if ( logger == null )
      {
         this.logger = LoggerUtil.getETLLogger( BaseFetcher.class.getName() );
      }
      else
      {
         this.logger = logger;
      }
      // A resource marked for full load overrides a delta request. The resource is dereferenced
      // here, so a null resource fails at construction even though call() checks for it.
      this.isDeltaLoad = isDeltaLoad && !resource.isFullLoad();
   }
   
   public int getFetchResources()
   {
      return fetchResources;
   }
   
   public final boolean isCancelled()
   {
      return isCancelled;
   }
   
   public <T> void cancel( Future<T> future )
   {
      // The flag is set before the future is cancelled. Loops that poll isCancelled then stop even
      // when the interrupt is not noticed.
      this.isCancelled = true;
      if ( future != null )
      {
         future.cancel( true );
      }
   }
   
   /**
    * modify the modifiedSince.
    * 1. minus the time
    * 2. format date string 
    * @param modifiedSince 
    * @param pattern
    * @return the modified modifiedSince
    */
   protected String modifiedSincePushBack(String modifiedSince, String pattern){
       // to push back modifiedSince by 1 hour before using it.
       SimpleDateFormat dateformat = new SimpleDateFormat( pattern );
       Date date = null;
       try{
           // The given pattern is tried first. On a ParseException the value is parsed with
           // DateUtil instead.
           date = dateformat.parse( modifiedSince );
       }catch(ParseException e){
           // try the yyyy-MM-dd format.
           date = DateUtil.parseDate( new StringBuilder(modifiedSince) );
       }
       
       // Moves the time back by 3,600,000 ms. The result is always re-formatted with the given
       // pattern, so input read by the fallback also comes back in that pattern.
       date.setTime( date.getTime() - DELTATIME_PUSHBACK_INTERVAL );
       modifiedSince = dateformat.format( date );
       return modifiedSince;
   }
   
}
