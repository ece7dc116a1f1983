package com.ibm.team.jfs.rdf.internal.jena.provider;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.jfs.cache.service.ICacheService;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.rdf.internal.jena.JenaQueryPage;
import com.ibm.team.jfs.rdf.internal.jena.JenaQueryResults;
import com.ibm.team.jfs.rdf.internal.jena.JenaQueryService;
import com.ibm.team.jfs.rdf.internal.jena.SelectResultFeedWriter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

/**
 * The context of a query of an HTTP request, which writes the results to the response: select
 * rows as SPARQL results XML when asked for, else as an Atom feed of the first page of the rows,
 * which are cached for the user under a token for the next pages; graphs as RDF/XML.
 */
public class HttpQueryContext extends QueryContext implements IQueryContext.IQueryResult {

  /**
   * Rows per Atom page unless setPageSize is called; the same size goes into every page link.
   */
  private static final int DEFAULT_PAGE_SIZE = 100;

  private HttpServletResponse response;
  private final ICacheService cacheService;
  private final IOAuthProviderService oauthProviderService;
  private boolean returnSparqlResultXml;
  private int pageSize = DEFAULT_PAGE_SIZE;
  private OutputStream out;

  public HttpQueryContext(HttpServletResponse response, String contextRoot, int resultLimit, ICacheService cacheService,
      UUID[] contextIds, String appId, String[] baselineJPIs, String userId, IOAuthProviderService oauthProviderService,
      ICachedContentService cachedContentService, Long timeout, String[] configurations) {
    // The result is set after super because this cannot be passed to a super call; configurations
    // become a fixed-size list view of the array.
    super(null, contextRoot, resultLimit, contextIds, appId, baselineJPIs, userId, timeout,
        configurations == null ? null : Arrays.asList(configurations));
    setResult(this);
    this.response = response;
    this.cacheService = cacheService;
    this.oauthProviderService = oauthProviderService;
  }

  public void setReturnSparqlResultXml(boolean returnSparqlResultXml) {
    this.returnSparqlResultXml = returnSparqlResultXml;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  /**
   * How DESCRIBE queries find the description of a resource: the store answers them with its own
   * (the statements of the resource), whatever is asked.
   */
  public void setDescribeStrategy(Integer describeStrategy) {
  }

  /**
   * Sets the content type before taking the stream, and keeps the stream so
   * closeOutputStreamIfNeeded can close it.
   */
  private OutputStream out(String contentType) throws IOException {
    response.setContentType(contentType);
    out = response.getOutputStream();
    return out;
  }

  public void acceptSelectResult(ResultSet results) {
    try {
      if (returnSparqlResultXml) {
        ResultSetFormatter.outputAsXML(out("application/sparql-results+xml"), results); //$NON-NLS-1$
        return;
      }
      // The rows are cached under the token before the first page is written, so the links in that
      // page can fetch later pages.
      JenaQueryResults queryResults = new JenaQueryResults(results, userId, oauthProviderService.getCurrentConsumer(), pageSize);
      String token = queryResults.uuid();
      cacheService.put(JenaQueryService.QUERY_CACHE_KEY, token, queryResults);
      JenaQueryPage page = queryResults.fetchPage(0);
      SelectResultFeedWriter writer = new SelectResultFeedWriter(out(ContentTypes.CT_APP_ATOM_FEED), contextRoot,
          "token=" + token + "&page=0&size=" + pageSize); //$NON-NLS-1$ //$NON-NLS-2$
      writer.renderHeader(token);
      writer.renderPageNumbers(queryResults, 0, pageSize);
      writer.renderPageLink("first", token, 0, pageSize); //$NON-NLS-1$
      if (page.hasNext()) {
        writer.renderPageLink("next", token, 1, pageSize); //$NON-NLS-1$
      }
      // Last page index: with 250 rows and size 100, (250 - 1) / 100 = 2; with no rows, -1 / 100
      // truncates to 0.
      writer.renderPageLink("last", token, Math.max(0, (page.getResultSize() - 1) / pageSize), pageSize); //$NON-NLS-1$
      page.render(0, pageSize, writer);
      writer.renderFooter();
    } catch (IOException e) {
      // Checked failures are rethrown unchecked because the IQueryResult methods declare none.
      throw new IllegalStateException(e);
    } catch (TeamRepositoryException e) {
      throw new IllegalStateException(e);
    }
  }

  public void acceptConstructResult(Model model) {
    writeModel(model);
  }

  public void acceptDescribeResult(Model model) {
    writeModel(model);
  }

  @Override
  public void acceptAskResult(boolean result) {
    try {
      ResultSetFormatter.outputAsXML(out("application/sparql-results+xml"), result); //$NON-NLS-1$
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private void writeModel(Model model) {
    try {
      model.write(out("application/rdf+xml"), "RDF/XML"); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Clears the status, headers and buffered output, so something else can be written instead; the
   * servlet API throws if the response is already committed.
   */
  public void reset() {
    response.reset();
  }

  public void setQueryOperation(IQueryOperation queryOperation) {
  }

  /**
   * Closes the response's output, once results were written.
   */
  public void closeOutputStreamIfNeeded() throws IOException {
    // out is null when no result was written, so no stream is opened just to be closed.
    if (out != null) {
      out.close();
    }
  }

  /**
   * Lets go of the response and the dataset.
   */
  public void cleanup() {
    response = null;
    out = null;
    setDataset(null);
  }
}
