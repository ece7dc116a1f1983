package com.ibm.rational.datacollection.etl.fetcher;

import com.ibm.rational.datacollection.etl.authentication.DCCHttpClient;
import com.ibm.rational.datacollection.etl.internal.XPathTree;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.xml.ReportableVersionOneSAXHandler;
import com.ibm.rational.datacollection.model.DCSResource;
import com.ibm.rational.datacollection.model.QueryXPath;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.utils.DateUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.StringUtil;
import com.ibm.rational.datacollection.model.utils.XMLUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DataFetcher extends BaseFetcher
{
   /**
    * One factory is shared by every DataFetcher. Each call() sets its features again before
    * creating a parser.
    */
   private static SAXParserFactory theParserFactory = SAXParserFactory.newInstance();
   
   /**
    * The number of retry times if there are exceptions when retrieving the
    * resource rows.
    */
   private int                            retryTimes                   = 0;
   
   /**
    * The timeout(millisecond) for the socket.
    */
   private int                            timeout                      = -1;

   private XMLReader                      reader                       = null;
   
   /**
    * The corresponding SAX Handler.
    * It is used to parse the returned XML string,
    * parse the resources and store them into the ETL Storage.
    */
   private ReportableVersionOneSAXHandler handler                      = null;
   
   /**
    * The http client that is used to communicate with the server.
    */
   private DCCHttpClient                  httpClient                   = null;
   
   /**
    * The table mappings whose FROM resource is the resource managed by the fetcher.
    */
   private List<TableMapping> containedTMs = null;
   
   // 1 hour
   private static final long  DELTATIME_PUSHBACK_INTERVAL = 60 * 60 * 1000;
   
   public DataFetcher( ResourceGroup rg, List<TableMapping> containedTMs, 
         DCSResource resource, String modifiedSince,
         DataStorage<ResourceRow> storage, AtomicLong retrievedResources,
         boolean isDeltaLoad, int retryTimes, int timeout, Logger logger )
   {
      super(rg, resource, modifiedSince, storage, retrievedResources, isDeltaLoad, logger );
      
      this.containedTMs = containedTMs;
      
      // A value of zero or less keeps 0, which means a single attempt with no retries.
      if ( retryTimes > 0 )
      {
         this.retryTimes = retryTimes;
      }
      this.timeout = timeout;
   }
   
   @Override
   public Void call() throws Exception
   {
      if ( rg == null || resource == null || storage == null )
      {
         return null;
      }
      
      logger.info(ETLMessages.getServerString( "FETCHER_INFO_BEGIN", new Object[] { resource } ));
      
      // Get all the columns that is retrieved.
      List<QueryXPath> queryXPathList = ModelUtil.getQueryXPathsByResource( resource, containedTMs );
      List<String> queryXPaths = new ArrayList<String>();
      
      StringBuilder urlBuilder = new StringBuilder();
      urlBuilder.append( rg.getURL() ).append( resource.getRelativeURL() );
      String queryURL = urlBuilder.toString();
      
      // The resource group supports the fields query parameter.
      if ( rg.isSupportQuery() )
      {
         // Generate the XPath tree.
         XPathTree xPathTree = new XPathTree("/");
         
         // To generate the the data filter expression.
         StringBuilder filterBuilder = new StringBuilder();
         // Represents whether the data filter is the first.
         boolean isFirstFilter = true;
         
         // Every XPath, including filter-only ones, goes into the tree, so the fields expression
         // can reach the nodes being filtered.
         for ( QueryXPath queryXPath : queryXPathList )
         {
            if(isCancelled){
               break;
            }
            String xPath = queryXPath.getXPath();
            // add all the XPaths into the XPathTree.
            xPathTree.addChildren( xPath );
            // The XPaths whose "onlyFilter" is false are stored into the "queryXPaths" list.
            if ( !queryXPath.isOnlyFilter() && !queryXPaths.contains( xPath ) )
            {
               queryXPaths.add( xPath );
            }

            List<String> filterValues = queryXPath.getDataFilter();
            if ( filterValues != null && filterValues.size() > 0 )
            {
               if ( isFirstFilter )
               {
                  isFirstFilter = false;
               }
               else
               {
                  // if there are more data filters, append "and".
                  filterBuilder.append( " and " );
               }
               // get all the data filter values of the same xPath
               for ( int i = 0; i < filterValues.size() && !isCancelled; i++ )
               {
                  String filterValue = filterValues.get( i );
                  if ( filterValue != null )
                  {
                     filterBuilder.append( filterValue );
                  }
                  if ( i < filterValues.size() - 1 )
                  {
                     filterBuilder.append( " and " );
                  }
               }
            }
         }

         String fieldsParam = xPathTree.getFields(resource.getBaseXPath());

         String filterPart = filterBuilder.toString().trim();
         if ( filterPart.length() > 0 )
         {
            StringBuilder sb = new StringBuilder(fieldsParam);
            // The position to insert the filter.
            // If there are multiple columns, the position of "/(" is used,
            // otherwise the position of the last "/" symbol.
            int idx = 0;
            // With one column the filter goes before the last "/". For example, "x/y/z" becomes
            // "x/y[f]/z".
            if(queryXPaths.size()>1){
               idx = sb.indexOf("/(");
            }else{
               idx = sb.lastIndexOf("/");
            }
            filterPart = StringUtil.formatFilterPart(filterPart);
            sb.insert( idx, "[" + filterPart + "]");
            fieldsParam = sb.toString();
         }

         logger.debug( "The fields part of the query URL for the resource \"" + resource +
               "\" is " + fieldsParam);

         // Only an index above 0 counts as an existing query string. A "?" in the middle gets "&",
         // and a trailing "?" gets nothing.
         int index = queryURL.indexOf( "?" );
         if ( index > 0 )
         {
            if ( !queryURL.endsWith( "?"))
            {
               queryURL = queryURL + "&";
            }
         }
         else
         {
            queryURL = queryURL + "?";
         }
         
         // set the fields=parameter to the tail of the query URL.
         queryURL = queryURL + "fields=" + 
               URLEncoder.encode( fieldsParam, "UTF-8");
         
      }
      else
      {
         // add all the XPaths whose "onlyFilter" is false into the "queryXPaths" list.
         for ( QueryXPath queryXPath : queryXPathList )
         {
            if(isCancelled){
               break;
            }
            String xPath = queryXPath.getXPath();
            if ( !queryXPath.isOnlyFilter() && !queryXPaths.contains( xPath ) )
            {
               queryXPaths.add( xPath );
            }
         }
      }
      
      // A delta load moves modifiedSince back one hour before converting it. The stored field is
      // overwritten with the moved value.
      String ms = null;
      if ( isDeltaLoad && modifiedSince != null ){
         modifiedSince = modifiedSincePushBack(modifiedSince, "yyyy-MM-dd HH:mm:ss.SSS");
         ms = DateUtil.formatDateValueforCST( modifiedSince,
                  "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", false );
      }else{
         // A full load sends a fixed early date so that the server returns every resource.
         ms = DateUtil.formatDateValueforCST( "1899-12-31", "yyyy-MM-dd", 
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", false );
      }
      
      if( ms != null )
      {
         // Get the index of the string "?" in the URL string.
         int questionIndex = queryURL.indexOf( "?" );
         ms = URLEncoder.encode(ms, "UTF-8");
         if ( questionIndex > -1 )
         {
            // Avoids putting "&" directly after a trailing "?".
            if ( questionIndex == queryURL.length() - 1 )
            {
               queryURL = queryURL + "modifiedsince=" + ms;
            }
            else
            {
               queryURL = queryURL + "&modifiedsince=" + ms;
            }
         }
         else
         {
            queryURL = queryURL + "?modifiedsince=" + ms;
         }
      }
      
      logger.info( "The fetcher of the resource \"" + resource + "\" generates the query URL =>\n"
               + queryURL);
      
      // The logic of parsing the retrieved XML file.
      theParserFactory.setValidating( false );
      theParserFactory.setNamespaceAware( true );
      // With namespace-prefixes on, the handler also receives xmlns attributes and prefixed
      // qualified names.
      theParserFactory.setFeature( "http://xml.org/sax/features/namespace-prefixes", true );
      // Do not resolve external entities of the retrieved XML.
      theParserFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      theParserFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      // Get and initialize the reader parsing the retrieved XML file.
      reader = theParserFactory.newSAXParser().getXMLReader();
      handler = new ReportableVersionOneSAXHandler(
            storage, resource, XMLUtil.stripNS(resource.getBaseXPath()), queryXPaths,
            retrievedResources, logger );
      reader.setContentHandler(handler);
      reader.setErrorHandler(handler);

      // Begin the loop that retrieve and store the resources which
      // are returned by the query through the URL.
      fetchResources = 0;
      
      if( isCancelled ){
         return null;
      }
      
      String authenticationUri = XMLUtil.getWholeURL( rg.getURL(), rg.getBaseResourceGroup().getName() );
      
      httpClient = new DCCHttpClient( rg.getUser(),
                                      rg.getPassword(), 
                                      authenticationUri,
                                      rg.getAuthType(),
                                      timeout,
                                      logger );
      
      // The time consumed reading and parsing the resources,
      // They will be printed in ETL logger.
      long sumReadTime = 0; // milliseconds
      long sumParsingTime = 0; // milliseconds
      
      try {
      while(true)
      {
         InputStream in = null;
         // Makes up to retryTimes + 1 attempts per page. Success reaches the break below, and a
         // failure that is not the last one continues.
         for ( int i = 0; i <= retryTimes && !isCancelled; i++ )
         {
            HttpResponse response = null;
            try
            {
               // Print the log for retry queries.
               if ( i > 0 )
               {
                  logger.debug(
                        "The " + i + " retries to retrieve the resources through the URL==>"
                              + queryURL );
                  // Makes current thread sleep i*20 milliseconds before retry.
                  Thread.sleep( i * 20 );
               }
               long stime = System.currentTimeMillis();
               HttpUriRequest request;
               
               request = new HttpGet(queryURL);
               
               logger.info( "The fetcher of the resource \"" + resource + "\" about to send the query URL =>\n" + queryURL );
               
               response = httpClient.execute( request );
               
               in = response.getEntity().getContent();
               
               long rtime = System.currentTimeMillis();
               if ( in != null )
               {
                  reader.parse( new InputSource(in) );
               }
               else
               {
                  throw new FetcherException( "FETCHER_ERROR_INPUTSTREAM_NOT_NULL");
               }
               // Calculate the time consumed to retrieve the resources.
               long ptime = System.currentTimeMillis();
               sumReadTime = sumReadTime + (rtime - stime);
               sumParsingTime = sumParsingTime + (ptime - rtime);
               // Get the next URL
               queryURL = handler.getNextURL();

               if ( handler.getResourceSize() > 0 )
               {
                  logger.debug( "All the data fetchers for the resource group \"" + rg.getName()
                     + "\" has retrieved " + handler.getTotalResourceSize()
                     + " resources.");
                  logger.debug( "The data fetcher of the resource \"" + resource + "\" has retrieved "
                     + handler.getResourceSize() + " resources containing " + handler.getRealRowSize() + " rows.");
               }
            }
            catch ( Exception e )
            {
               if (  response != null )
               {
                  // On error the response is cleaned up with true and set to null, so the finally
                  // block does not clean it up again.
                  httpClient.cleanupConnections( response, true );
                  response = null;
               }
               
               logger.debug( "An exception occurred when connecting to the server: " + e);
               // Stop trying to retrieve the resources from the server.
               if ( i >= retryTimes )
               {
                  logger.error(
                        "Can not retrieve the resources after " + i +
                        " retries.", e );
                  // The last attempt wraps the cause and ends the whole fetch.
                  throw new FetcherException( e);
               }
               else
               {
                  // Each retry uses a new client with the same credentials.
                  httpClient.shutdown();
                  httpClient = new DCCHttpClient(
                        rg.getUser(), rg.getPassword(),
                        authenticationUri, rg.getAuthType(),
                        timeout, logger );
                  continue;
               }
            }
            finally
            {
               if ( response != null )
               {
                  httpClient.cleanupConnections( response, false );
               }
            }
            break;
         }
          
         // If cancellation stops the attempts, queryURL may be unchanged, so the cancel check is
         // what ends the loop.
         if ( queryURL == null || isCancelled )
         {
            break;
         }
      }
      } finally {
         httpClient.shutdown();
      }
      
      // Taken from the handler, which counts across all pages parsed by this fetcher.
      fetchResources = handler.getResourceSize();
      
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
      // Shutting down the client aborts a blocking execute() or read in call().
      if( httpClient != null ){
         httpClient.shutdown();
      }
      super.cancel(future);
   }
   
}
