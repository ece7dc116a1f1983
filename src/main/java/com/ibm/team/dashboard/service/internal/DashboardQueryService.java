package com.ibm.team.dashboard.service.internal;

import com.ibm.team.dashboard.service.internal.exception.OAuthRequiredException;
import com.ibm.team.dashboard.service.internal.jfs.CounterResource;
import com.ibm.team.dashboard.service.internal.jfs.HttpUtil;
import com.ibm.team.dashboard.service.internal.jfs.JfsClient;
import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.HttpPreconditionFailedException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;
import com.ibm.team.jfs.app.query.ast.Node;
import com.ibm.team.jfs.app.query.ast.Term;
import com.ibm.team.jfs.app.servlet.util.ServletRequestUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ISparqlJPIMappingService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import net.oauth.OAuthException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.message.BasicHeader;
import org.xml.sax.SAXException;

/**
 * Runs dashboard queries for the dashboard web client.
 * <p>
 * <b>GET</b>
 * <p>
 * <dl>
 * <dt>Request parameters:</dt>
 * <dd><b>q: unencoded query</b> string. If absent, the request's query string is run as a page query.</dd>
 * <dd><b>properties: property list</b> string.</dd>
 * <dd><b>namespaces: namespace list</b> string.</dd>
 * <dd><b>size: maximum number of results</b>.</dd>
 *  
 * <dt>Response content-codes:</dt>
 * <dd>200 OK: success.</dd>
 * <dd>400 Bad Request: query or size could not be parsed.</dd>
 * <dd>500 Internal Server Error: unexpected error processing response.</dd>
 * 
 * <dt>Response body:</dt>
 * <dd>SPARQL query results in JSON or in Atom depending on the value of the Accept header, either
 * <code>application/json</code> or <code>application/atom+xml</code>.</dd>
 * </dl>
 * <p>
 * <b>POST</b>
 * <p>
 * <dl>
 * <dt>Request parameters:</dt>
 * <dd>The request body contains the SPARQL query to be run.</dd>
 * <dt>Response content-codes:</dt>
 * <dd>200 OK: success.</dd>
 * <dd>400 Bad Request: size could not be parsed.</dd>
 * <dd>500 Internal Server Error: unexpected error processing response.</dd>
 * 
 * <dt>Response body:</dt>
 * <dd>SPARQL query results in JSON or in Atom depending on the value of the Accept header, either
 * <code>application/json</code> or <code>application/atom+xml</code>.</dd>
 * </dl>
 */
public class DashboardQueryService extends DashboardServiceBase {
	
	/**
	 * URL path name for this service.
	 */
	public static final String PATH = "/dashboard-query";


	/**
	 * Total time to keep retrying while the index is behind: 2 * 60 * 1000 = 120000 ms, two
	 * minutes.
	 */
	private static final int QUERY_TIMEOUT = 2 * 60 * 1000;
	/**
	 * One second between attempts, so about 120 attempts at most within the timeout, fewer when
	 * each query is slow.
	 */
	private static final int QUERY_RETRY_DELAY = 1000;
	
	/**
	 * Without q, the raw query string is run as a page query with the caller's cache and
	 * conditional headers. With q, the query is parsed and turned into SPARQL. A syntax error
	 * gives 400.
	 */
	@Override protected void doGet(String uri, HttpServletRequest request, HttpServletResponse response)
			throws HttpException, IOException, NoSuchAlgorithmException,
			OAuthException, ParserConfigurationException, SAXException,
			TeamRepositoryException, URISyntaxException {

		try {
			String q = request.getParameter("q");
			HttpResponse queryResponse;

			JfsClient jfsClient = newJfsClient();

			List<Header> headers = HttpUtil.getCacheAndConditionalRequestHeaders(request);

			if (q == null) {
				queryResponse = jfsClient.runPageQuery(request.getQueryString(), headers);
			} else {
				String properties = request.getParameter("properties");
				String namespaces = request.getParameter("namespaces");

				com.ibm.team.jfs.app.query.QueryHelper helper = new com.ibm.team.jfs.app.query.QueryHelper();
				com.ibm.team.jfs.app.query.ast.Query query = helper.parseInputQueryUnencoded(q);

				// Must run before SPARQL generation so the generated query already carries the
				// mapped literals.
				convertLiteralURIs(query);

				List<String> propertyList;
				if (properties == null) {
					propertyList = Collections.emptyList();
				} else {
					propertyList = helper.parsePropertyList(properties);
				}

				Map<String, String> ns;
				if (namespaces == null) {
					// This must be a mutable map, because the fixed prefixes are put into it
					// below.
					ns = new HashMap<String, String>();
				} else {
					ns = helper.parseNamespaceList(namespaces);
				}

				/*
				 * Ensure these prefixes are always defined.
				 */
				ns.put("dc", "http://purl.org/dc/terms/");
				ns.put("jdb", "http://galbenia.net/xmlns/prod/jazz/dashboard/1.0/");
				ns.put("jw", "http://galbenia.net/xmlns/prod/jazz/widget/1.0/");
				ns.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");

				// The four fixed prefixes are put after the caller's list, so they replace any
				// caller binding for dc, jdb, jw or rdf.
				String sparql = helper.generateSparqlQuery(query, ns, propertyList);

				queryResponse = performQuery(sparql, request, response);
			}

			writeResponse(queryResponse, request, response);

		} catch(InvalidQuerySyntax e) {
			throw new HttpBadRequestException("Invalid query: " + e.getMessage());
		}

	}

	/**
	 * The body is taken as SPARQL as is, with no parsing, literal mapping or prefix defaults. Only
	 * a bad size can give 400.
	 */
	@Override protected void doPost(String uri, HttpServletRequest request, HttpServletResponse response)
			throws HttpException, IOException, NoSuchAlgorithmException,
			OAuthException, ParserConfigurationException, SAXException,
			TeamRepositoryException, URISyntaxException {

		String sparql = HttpUtil.readBody(request);

		HttpResponse queryResponse = performQuery(sparql, request, response);
		writeResponse(queryResponse, request, response);

	}

	/**
	 * Rewrites, in place, every Term whose value is longer than two characters and both starts and
	 * ends with a double quote. The inner text goes through urlToJpi and is wrapped in quotes
	 * again. Values of two characters or fewer are left as they are.
	 */
	private void convertLiteralURIs(com.ibm.team.jfs.app.query.ast.Query query) throws TeamRepositoryException {
		IJPIMappingService mappingService = getJPIMappingService();
		Iterator<Node> iter = query.iterator();
		while (iter.hasNext()) {
			Node node = iter.next();
			if (node instanceof Term) {
				Term term = (Term) node;
				String value = term.getValue();
				int len;
				if (value != null &&
						(len = value.length()) > 2 &&
						value.charAt(0) == '"' &&
						value.charAt(len-1) == '"') {
					term.setValue('"' +
								  mappingService.urlToJpi(value.substring(1, len-1)) +
								  '"');
				}
			}
		}
	}

	/**
	 * Joins with one slash, so storageAreaUrl should not end with '/'.
	 */
	private String getResourceUrl(String name, String storageAreaUrl) throws TeamRepositoryException {
		return storageAreaUrl + '/' + name;
	}

	private ISparqlJPIMappingService getSparqlJPIMappingService() {
		return (ISparqlJPIMappingService) getService(ISparqlJPIMappingService.class);
	}

	private HttpResponse performQuery(String sparql, HttpServletRequest request, HttpServletResponse response)
			throws OAuthException, IOException, TeamRepositoryException,
				URISyntaxException, OAuthRequiredException, HttpException {

		// Obtain the maximum number of results from the query params; default is 0
		int size = 0;
		// With no size parameter, 0 is passed to the query. A value that does not parse as an int
		// gives 400.
		String sizeParam = request.getParameter("size");
		if(sizeParam != null){
			try{
				size = Integer.parseInt(sizeParam);
			}catch(NumberFormatException e){
				throw new HttpBadRequestException("Invalid size param; must be a positive integer (value was \"" + sizeParam + "\")");
			}
		}

		JfsClient jfsClient = newJfsClient();


		// Empty for the indexTime fetch. The same list then carries If-Modified-Since into every
		// query attempt.
		List<Header> headers = new ArrayList<Header>();

		// The last-modified time of __indexTime is sent as If-Modified-Since with every query. A
		// precondition failure then means the index is older than that time, which triggers the
		// retry below. If the resource is absent, the query runs unconditionally. Any other status
		// becomes a 500.
		String indexTimeResourceUrl = getResourceUrl("__indexTime", getStorageAreaNoHistoryUrl());
		try {
			CounterResource indexTime = jfsClient.getResource(indexTimeResourceUrl, "text/plain", headers, CounterResource.class);
			headers.add(new BasicHeader("If-Modified-Since", indexTime.getLastModified()));
		} catch (HttpNotFoundException e) {
			/*
			 * No index time resource -- just go on to do the query.
			 */
		} catch (JfsHttpException e) {
			String msg = "Unexpected response code " + e.getStatusCode() + " while fetching indexTime resource";
			throw new HttpInternalServerErrorException(msg, e);
		}

		ISparqlJPIMappingService queryMappingService  = getSparqlJPIMappingService();

		// mapping query to use JPI

		sparql = queryMappingService.convertSparqlQuery(sparql);


		HttpResponse queryResponse = null;

		/*
		 * Keep trying to query until we timeout.
		 */
		long timeoutTime = System.currentTimeMillis() + QUERY_TIMEOUT;
		// The loop ends only by returning a response or by throwing. The deadline is checked only
		// after a 412, so at least one attempt is always made, and any other exception leaves at
		// once.
		request: while (queryResponse == null) {
			try {
				queryResponse = jfsClient.runSparqlQueryRaw(sparql, size, null, headers);
			} catch (HttpPreconditionFailedException e) {
				/*
				 * Index out of date. Check if we should keep going or not.
				 */
				if (System.currentTimeMillis() >= timeoutTime) {
					String msg = "Query timed out while waiting for index to update. Please verify that the indexing service is running properly and has finished indexing, and try again.";
					throw new HttpInternalServerErrorException(msg);
				} else {
					try { Thread.sleep(QUERY_RETRY_DELAY); } catch (InterruptedException e1) {}
					continue request;
				}
			}
		}
		return queryResponse;
	}

	private void writeResponse(HttpResponse queryResponse, HttpServletRequest request, HttpServletResponse response)
			throws IOException, TeamRepositoryException {
		ContentProducer producer = null;

		// Rebuilds the full request URL, query string included, for the content producers.
		StringBuffer buf = request.getRequestURL();
		String queryString = request.getQueryString();
		if (queryString != null) {
			buf.append('?');
			buf.append(request.getQueryString());
		}
		String requestURL = buf.toString();

		String frontingQueryService = getJtsFrontsideUrl() + PATH;
		try {
			ISparqlJPIMappingService sparqlMappingService = getSparqlJPIMappingService();
			// Atom only when the Accept header admits it. Every other request gets JSON.
			if (ServletRequestUtil.isMimeTypeAcceptable(request, "application/atom+xml", null)) {
				producer = sparqlMappingService.getAtomQueryResultsContentProducer(requestURL, queryResponse, frontingQueryService);
				response.setContentType("application/atom+xml;type=feed;charset=utf-8");
			} else {
				producer = sparqlMappingService.getJsonQueryResultsContentProducer(requestURL, queryResponse, frontingQueryService);
				response.setContentType("application/json");
				
			}
		} catch (IllegalArgumentException e) {
			// service() turns this exception into a 500 response.
			LOG.error("Error handling "+request.getMethod()+" on "+request.getRequestURI(), e);
			String msg = "Unable to parse dashboard query url, see log for more details";
			throw new TeamRepositoryException(msg);
		}

		// producer is set here, since both branches assign it or throw.
		producer.writeTo(response.getOutputStream());
	}

}
