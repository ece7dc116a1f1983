/*
 * Talks to the file storage and query services on behalf of the dashboards. Each call goes through
 * execute, which adds the caller's headers, signs with the consumer and the user's token, and
 * sends the request on one client shared by all instances. Answers are consumed by close once
 * read, except those returned raw to the caller. Resources go out through send, which copies the
 * new ETag and Last-Modified back into the resource so a later conditional PUT or DELETE can use
 * them; incrementCounterResource builds an optimistic read-modify-write loop on these.
 */
package com.ibm.team.dashboard.service.internal.jfs;

import com.ibm.team.jfs.app.auth.OAuthUtil;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.HttpBadRequestException;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpGoneException;
import com.ibm.team.jfs.app.http.HttpInternalServerErrorException;
import com.ibm.team.jfs.app.http.HttpMethodNotAllowedException;
import com.ibm.team.jfs.app.http.HttpNotAcceptableException;
import com.ibm.team.jfs.app.http.HttpNotFoundException;
import com.ibm.team.jfs.app.http.HttpNotImplementedException;
import com.ibm.team.jfs.app.http.HttpPreconditionFailedException;
import com.ibm.team.jfs.app.http.HttpServiceUnavailableException;
import com.ibm.team.jfs.app.http.HttpUnauthorizedException;
import com.ibm.team.jfs.app.http.HttpUnsupportedMediaTypeException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.internal.StorageArea;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * The dashboards' client of file storage and of its SPARQL query, over HTTP: each request is
 * signed with OAuth 1.0a as the user, and an error status comes back as a {@link JfsHttpException}.
 */
public class JfsClient {

	/**
	 * The namespace under which root services list the query service; see getQueryService.
	 */
	private static final String JFS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
	private static final String SPARQL_XML = "application/sparql-results+xml"; //$NON-NLS-1$
	/**
	 * Static, so all instances and threads share one HTTP client.
	 */
	private static final JazzHttpClient CLIENT = new JazzHttpClient();

	private final OAuthAccessToken accessToken;
	private final OAuthConsumerProperties consumer;
	private final RootServicesUtil rootServices;
	private final String frontsideUrl;

	public JfsClient(OAuthAccessToken accessToken, OAuthConsumerProperties consumer, RootServicesUtil rootServices, String frontsideUrl) {
		this.accessToken = accessToken;
		this.consumer = consumer;
		this.rootServices = rootServices;
		this.frontsideUrl = frontsideUrl;
	}

	/**
	 * Creates the storage area, indexed as RDF, if it is missing.
	 *
	 * @param historyMode "single" keeps the revisions of its resources, "none" does not
	 */
	public void initializeStorageArea(String name, String title, String frontsideJPI, String historyMode, List<Header> headers) throws IOException {
		// The area's URL is the storage service URL from root services, a slash, and the name.
		String url = rootServices.getStorageService() + '/' + name;
		try {
			// The HEAD goes without the caller's headers. Any answer below 300 means the area
			// exists and nothing more is done; any error other than 404 propagates.
			close(execute(new HttpHead(url), null));
		} catch (HttpNotFoundException e) {
			// valueOf needs the upper-cased mode to name an IStorageArea.HistoryMode constant, or
			// it throws IllegalArgumentException. The title goes in as a dc:title element right
			// after the first rdf:about=""> of the generated RDF/XML, so nothing is added if that
			// text does not occur.
			String description = StorageArea.toRDFXml(frontsideJPI, IStorageArea.Indexer.RDF, IStorageArea.HistoryMode.valueOf(historyMode.toUpperCase()), null)
					.replace("rdf:about=\"\">", "rdf:about=\"\">\n    <dc:title xmlns:dc=\"http://purl.org/dc/terms/\">" + title + "</dc:title>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			HttpPut put = new HttpPut(url);
			put.setEntity(new StringEntity(description, ContentType.create("application/rdf+xml", StandardCharsets.UTF_8))); //$NON-NLS-1$
			close(execute(put, headers));
		}
	}

	public <T extends JfsResource> T getResource(String url, String accept, List<Header> headers, Class<T> type) throws IOException {
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", accept); //$NON-NLS-1$
		HttpResponse response = execute(get, headers);
		// The response is consumed in finally, whether or not ResourceUtil.getFrom manages to
		// build the resource.
		try {
			return ResourceUtil.getFrom(response, type);
		} finally {
			close(response);
		}
	}

	public <T extends JfsResource> T headResource(String url, List<Header> headers, Class<T> type) throws IOException {
		HttpResponse response = execute(new HttpHead(url), headers);
		return ResourceUtil.getFrom(response, type);
	}

	/**
	 * Creates the resource of the name in the storage area; the resource gets its new ETag.
	 */
	public void createResource(String storageAreaUrl, String name, String securityContext, JfsResource resource, List<Header> headers) throws IOException {
		HttpPost post = new HttpPost(storageAreaUrl);
		// The Slug header proposes the new resource's name to the storage area.
		post.setHeader("Slug", name); //$NON-NLS-1$
		send(post, resource, securityContext, headers);
	}

	/**
	 * Replaces the resource; it gets its new ETag.
	 */
	public void putResource(String url, JfsResource resource, String securityContext, List<Header> headers) throws IOException {
		send(new HttpPut(url), resource, securityContext, headers);
	}

	public void deleteResource(String url, String etag, List<Header> headers) throws IOException {
		HttpDelete delete = new HttpDelete(url);
		// With no ETag, the DELETE is sent without If-Match, so the server does not check the
		// version.
		if (etag != null) {
			delete.setHeader("If-Match", etag); //$NON-NLS-1$
		}
		close(execute(delete, headers));
	}

	/**
	 * Adds one to the counter of the name in the storage area, creating it at 1; a concurrent
	 * change is retried.
	 *
	 * @return the new value
	 */
	public long incrementCounterResource(String name, String storageAreaUrl, List<Header> postHeaders, List<Header> putHeaders) throws IOException {
		String url = storageAreaUrl + '/' + name;
		// Loops until a create or a conditional PUT succeeds; each conflict starts over with a
		// fresh read.
		while (true) {
			CounterResource counter;
			try {
				// The read carries no caller headers.
				counter = getResource(url, "text/plain", null, CounterResource.class); //$NON-NLS-1$
			} catch (HttpNotFoundException e) {
				counter = new CounterResource();
				counter.setValue(1);
				try {
					createResource(storageAreaUrl, name, null, counter, postHeaders);
					return 1;
				} catch (JfsHttpException conflict) {
					// A 409 or 412 means another request created the counter between the read and
					// the POST, so the loop reads and increments that one; other errors propagate.
					if (conflict.getStatusCode() != 409 && conflict.getStatusCode() != 412) {
						throw conflict;
					}
					continue;
				}
			}
			counter.setValue(counter.getValue() + 1);
			HttpPut put = new HttpPut(url);
			// Example: value 4 read with ETag e1 is sent as 5 with If-Match e1. If another request
			// has already written 5, the ETag differs and the server answers 412, so the next pass
			// reads 5 and sends 6.
			put.setHeader("If-Match", counter.getETag()); //$NON-NLS-1$
			try {
				send(put, counter, null, putHeaders);
				return counter.getValue();
			} catch (HttpPreconditionFailedException e) {
				// changed by another request since it was read: read it again
			}
		}
	}

	public IQueryResults runSparqlQuery(String sparql, int size, String[] contexts, List<Header> headers) throws IOException {
		HttpResponse response = runSparqlQueryRaw(sparql, size, contexts, headers);
		try {
			// An IOException passes through as it is, any other parse failure is wrapped as a 500
			// exception, and the response is consumed in every case.
			return QueryResult.parse(response.getEntity().getContent());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new HttpInternalServerErrorException("The query results cannot be read: " + e.getMessage(), e); //$NON-NLS-1$
		} finally {
			close(response);
		}
	}

	/**
	 * Runs the query, at most size rows if size is positive, in the contexts if given.
	 *
	 * @return the SPARQL results XML answer, whose entity the caller reads
	 */
	public HttpResponse runSparqlQueryRaw(String sparql, int size, String[] contexts, List<Header> headers) throws IOException {
		// The check upper-cases the query and looks for LIMIT and digits at its very end. Example:
		// size 50 turns "SELECT ?s WHERE {?s ?p ?o}" into that text plus a new line and "LIMIT
		// 50", while a query ending in "limit 10" is left as it is; size 0 or less adds no limit.
		if (size > 0 && !sparql.toUpperCase().matches("(?s).*\\bLIMIT\\s+\\d+\\s*$")) { //$NON-NLS-1$
			sparql = sparql + "\nLIMIT " + size; //$NON-NLS-1$
		}
		// The query and each context are URL-encoded as separate parameters, with one context
		// parameter per entry.
		StringBuilder url = new StringBuilder(getQueryService()).append("?query=").append(UriUtil.encode(sparql)); //$NON-NLS-1$
		if (contexts != null) {
			for (String context : contexts) {
				url.append("&context=").append(UriUtil.encode(context)); //$NON-NLS-1$
			}
		}
		HttpGet get = new HttpGet(url.toString());
		get.setHeader("Accept", SPARQL_XML); //$NON-NLS-1$
		return execute(get, headers);
	}

	/**
	 * Asks the query service for a page of earlier results, by the query string.
	 */
	public HttpResponse runPageQuery(String queryString, List<Header> headers) throws IOException {
		// A null query string asks for the bare query service URL.
		HttpGet get = new HttpGet(getQueryService() + (queryString != null ? '?' + queryString : "")); //$NON-NLS-1$
		get.setHeader("Accept", "application/atom+xml"); //$NON-NLS-1$ //$NON-NLS-2$
		return execute(get, headers);
	}

	private String getQueryService() {
		String query = rootServices.getService(JFS, "query"); //$NON-NLS-1$
		// Falls back to the frontside URL plus /query when root services list no query service.
		return query != null ? query : frontsideUrl + "/query"; //$NON-NLS-1$
	}

	private void send(HttpEntityEnclosingRequestBase request, JfsResource resource, String securityContext, List<Header> headers) throws IOException {
		if (securityContext != null) {
			// The owning-context header goes out only when a security context is given.
			request.setHeader(ResourceUtil.OWNING_CONTEXT, securityContext);
		}
		// The body is the resource's current content, labelled with its content type and a UTF-8
		// charset.
		request.setEntity(new ByteArrayEntity(resource.getContent(), ContentType.create(resource.getContentType(), StandardCharsets.UTF_8)));
		HttpResponse response = execute(request, headers);
		try {
			// The answer's ETag and Last-Modified replace the resource's values only when present;
			// an answer without them leaves the old values.
			Header etag = response.getFirstHeader("ETag"); //$NON-NLS-1$
			if (etag != null) {
				resource.setETag(etag.getValue());
			}
			Header modified = response.getFirstHeader("Last-Modified"); //$NON-NLS-1$
			if (modified != null) {
				resource.setLastModified(modified.getValue());
			}
		} finally {
			close(response);
		}
	}

	/**
	 * Sends the signed request.
	 *
	 * @throws JfsHttpException for an answer of 300 or more
	 */
	private HttpResponse execute(HttpRequestBase request, List<Header> headers) throws IOException {
		if (headers != null) {
			for (Header header : headers) {
				// Caller headers are added first, so the Authorization header set next replaces
				// any Authorization among them.
				request.addHeader(header);
			}
		}
		// The signature covers the full URI, with its query string, and the method, so it is
		// computed once both are final.
		request.setHeader("Authorization", OAuthUtil.buildOAuthAuthorizationHeader(request.getURI().toString(), request.getMethod(), consumer, //$NON-NLS-1$
				accessToken.token, accessToken.secret));
		HttpResponse response = CLIENT.execute(request);
		int status = response.getStatusLine().getStatusCode();
		// Answers below 300 are returned unread, and the caller must consume them, as close does.
		if (status < 300) {
			return response;
		}
		// The error body is read fully as text. Example: a 412 on DELETE gives "DELETE <url>: 412
		// <body>" in an HttpPreconditionFailedException; a 3xx or an unlisted status such as 409
		// becomes a plain JfsHttpException with that status.
		String message = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
		message = request.getMethod() + ' ' + request.getURI() + ": " + status + (message != null ? ' ' + message : ""); //$NON-NLS-1$ //$NON-NLS-2$
		switch (status) {
		case 400: throw new HttpBadRequestException(message);
		case 401: throw new HttpUnauthorizedException(message);
		case 403: throw new HttpForbiddenException(message);
		case 404: throw new HttpNotFoundException(message);
		case 405: throw new HttpMethodNotAllowedException(message);
		case 406: throw new HttpNotAcceptableException(message);
		case 410: throw new HttpGoneException(message);
		case 412: throw new HttpPreconditionFailedException(message);
		case 415: throw new HttpUnsupportedMediaTypeException(message);
		case 500: throw new HttpInternalServerErrorException(message);
		case 501: throw new HttpNotImplementedException(message);
		case 503: throw new HttpServiceUnavailableException(message);
		default: throw new JfsHttpException(status, message);
		}
	}

	private static void close(HttpResponse response) throws IOException {
		// Consuming the entity frees the connection for the shared client; a null entity is
		// ignored.
		EntityUtils.consume(response.getEntity());
	}
}
