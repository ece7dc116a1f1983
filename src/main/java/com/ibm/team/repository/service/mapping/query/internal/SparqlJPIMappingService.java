/*
 * Maps the URLs in SPARQL query text to JPIs, and maps the JPIs in query answers back to URLs,
 * using the IJPIMappingService looked up on each call. Query conversion and the rewriting of
 * unparsed answers both use the URIS pattern. For results, parse reads the answer once, consuming
 * its entity and collecting any Atom page links; the JSON and Atom producers then write the parsed
 * rows only when writeTo runs. Answers of other content types are read as text and rewritten match
 * by match, and all output is written as UTF-8.
 */
package com.ibm.team.repository.service.mapping.query.internal;

import com.ibm.team.jfs.app.query.results.IQueryResults;
import com.ibm.team.jfs.app.query.results.QueryResult;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ISparqlJPIMappingService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The JPI mapping of SPARQL queries and of their results, over {@link IJPIMappingService}.
 */
public class SparqlJPIMappingService extends AbstractService implements ISparqlJPIMappingService {

	private static final Pattern URIS = Pattern.compile("<([^<>\\s]+)>|\"(https?://[^\"]*)\""); //$NON-NLS-1$

	public String convertSparqlQuery(String sparql) throws TeamRepositoryException {
		IJPIMappingService mapping = getService(IJPIMappingService.class);
		Matcher m = URIS.matcher(sparql);
		StringBuffer converted = new StringBuffer();
		while (m.find()) {
			// The delimiters are kept, and quoteReplacement stops a $ or backslash in a JPI from
			// being read as a group reference.
			String replacement = m.group(1) != null ? '<' + mapping.urlToJpi(m.group(1)) + '>' : '"' + mapping.urlToJpi(m.group(2)) + '"';
			m.appendReplacement(converted, Matcher.quoteReplacement(replacement));
		}
		// appendTail copies the text after the last match, so a query with no matches comes back
		// unchanged.
		return m.appendTail(converted).toString();
	}

	public ContentProducer getJsonQueryResultsContentProducer(String requestURL, HttpResponse queryResponse, String frontingQueryService)
			throws TeamRepositoryException {
		// parse fills this map as a side effect, so it must run before the producer writes.
		final Map<String, String> links = new LinkedHashMap<String, String>();
		final IQueryResults results = parse(queryResponse, frontingQueryService, links);
		// Null means the content type is neither SPARQL results XML nor Atom.
		if (results == null) {
			return passOn(queryResponse);
		}
		// The mapping service is looked up now but used only later, when writeTo runs.
		final IJPIMappingService mapping = getService(IJPIMappingService.class);
		return new ContentProducer() {
			public void writeTo(OutputStream out) throws IOException {
				JSONArray vars = new JSONArray();
				JSONArray bindings = new JSONArray();
				for (QueryResult row : results) {
					JSONObject values = new JSONObject();
					for (Map.Entry<String, QueryResult.Binding> b : row.getBindings().entrySet()) {
						// Variables are listed in the order they are first seen across rows, so a
						// variable bound in no row is left out of head.vars.
						if (!vars.contains(b.getKey())) {
							vars.add(b.getKey());
						}
						JSONObject value = new JSONObject();
						value.put("type", b.getValue().getType()); //$NON-NLS-1$
						value.put("value", mapping.jpiToUrl(b.getValue().getValue())); //$NON-NLS-1$
						if (b.getValue().getLang() != null) {
							value.put("xml:lang", b.getValue().getLang()); //$NON-NLS-1$
						}
						if (b.getValue().getDatatype() != null) {
							value.put("datatype", b.getValue().getDatatype()); //$NON-NLS-1$
						}
						values.put(b.getKey(), value);
					}
					bindings.add(values);
				}
				JSONObject json = new JSONObject();
				JSONObject head = new JSONObject();
				head.put("vars", vars); //$NON-NLS-1$
				json.put("head", head); //$NON-NLS-1$
				JSONObject body = new JSONObject();
				body.put("bindings", bindings); //$NON-NLS-1$
				json.put("results", body); //$NON-NLS-1$
				// Only an Atom page answer yields links, so a SPARQL results XML answer produces
				// no links key.
				if (!links.isEmpty()) {
					JSONObject paging = new JSONObject();
					paging.putAll(links);
					json.put("links", paging); //$NON-NLS-1$
				}
				write(out, json.toString());
			}
		};
	}

	public ContentProducer getAtomQueryResultsContentProducer(final String requestURL, HttpResponse queryResponse, String frontingQueryService)
			throws TeamRepositoryException {
		final Map<String, String> links = new LinkedHashMap<String, String>();
		final IQueryResults results = parse(queryResponse, frontingQueryService, links);
		if (results == null) {
			return passOn(queryResponse);
		}
		final IJPIMappingService mapping = getService(IJPIMappingService.class);
		return new ContentProducer() {
			public void writeTo(OutputStream out) throws IOException {
				StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">"); //$NON-NLS-1$
				// The request URL serves as the feed id.
				feed.append("<id>").append(xml(requestURL)).append("</id><title>Query results</title>"); //$NON-NLS-1$ //$NON-NLS-2$
				for (Map.Entry<String, String> link : links.entrySet()) {
					feed.append("<link rel=\"").append(link.getKey()).append("\" href=\"").append(xml(link.getValue())).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				// n is the row index, so a third row with no uri binding gets the id requestURL#2.
				int n = 0;
				for (QueryResult row : results) {
					QueryResult.Binding uri = row.getBindings().get("uri"); //$NON-NLS-1$
					String id = uri != null ? mapping.jpiToUrl(uri.getValue()) : requestURL + '#' + n;
					feed.append("<entry><id>").append(xml(id)).append("</id><title>").append(xml(id)).append("</title><content type=\"text\">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					for (Map.Entry<String, QueryResult.Binding> b : row.getBindings().entrySet()) {
						// Each binding becomes one name=value line of the entry's text content,
						// with the value mapped.
						feed.append(xml(b.getKey() + '=' + mapping.jpiToUrl(b.getValue().getValue()))).append('\n');
					}
					feed.append("</content></entry>"); //$NON-NLS-1$
					n++;
				}
				write(out, feed.append("</feed>").toString()); //$NON-NLS-1$
			}
		};
	}

	/**
	 * The rows of a SPARQL results XML answer, or of an Atom page of results (a result in each entry),
	 * whose page links it adds to links by their rel, as links to the fronting query service; null
	 * for another answer.
	 */
	private static IQueryResults parse(HttpResponse queryResponse, String frontingQueryService, Map<String, String> links) throws TeamRepositoryException {
		try {
			// A missing content type becomes the empty string, which matches neither type, so the
			// answer is passed on.
			String type = queryResponse.getEntity().getContentType() == null ? "" : queryResponse.getEntity().getContentType().getValue(); //$NON-NLS-1$
			// startsWith lets a type carry parameters such as a charset.
			boolean page = type.startsWith("application/atom+xml"); //$NON-NLS-1$
			if (!type.startsWith("application/sparql-results+xml") && !page) { //$NON-NLS-1$
				return null;
			}
			try {
				if (!page) {
					return QueryResult.parse(queryResponse.getEntity().getContent());
				}
				// The Atom body is buffered because it is parsed twice: once here for its links
				// and once by QueryResult.parse.
				byte[] feed = EntityUtils.toByteArray(queryResponse.getEntity());
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				// These settings stop the parser from loading external entities or an external
				// DTD, and turn off XInclude and entity expansion.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
				factory.setXIncludeAware(false);
				factory.setExpandEntityReferences(false);
				NodeList feedLinks = factory.newDocumentBuilder().parse(new ByteArrayInputStream(feed)).getDocumentElement().getChildNodes();
				for (int i = 0; i < feedLinks.getLength(); i++) {
					// Only direct children of the root element whose local name is link are read,
					// whatever their namespace.
					if (feedLinks.item(i) instanceof Element && "link".equals(feedLinks.item(i).getLocalName())) { //$NON-NLS-1$
						Element link = (Element) feedLinks.item(i);
						String href = link.getAttribute("href"); //$NON-NLS-1$
						links.put(link.getAttribute("rel"), frontingQueryService + href.substring(Math.max(0, href.indexOf('?')))); //$NON-NLS-1$
					}
				}
				return QueryResult.parse(new ByteArrayInputStream(feed));
			} finally {
				// The entity is consumed even when parsing fails; the return value has already
				// been read by then.
				EntityUtils.consume(queryResponse.getEntity());
			}
		} catch (Exception e) {
			throw new TeamRepositoryException("The query results cannot be read", e); //$NON-NLS-1$
		}
	}

	private ContentProducer passOn(HttpResponse queryResponse) throws TeamRepositoryException {
		final String body;
		try {
			// The body is read at once, as UTF-8 unless the entity declares another charset.
			body = EntityUtils.toString(queryResponse.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
		final IJPIMappingService mapping = getService(IJPIMappingService.class);
		return new ContentProducer() {
			public void writeTo(OutputStream out) throws IOException {
				Matcher m = URIS.matcher(body);
				StringBuffer mapped = new StringBuffer();
				while (m.find()) {
					// This reverses convertSparqlQuery: each bracketed IRI or quoted http(s)
					// literal is mapped from a JPI back to a URL.
					String replacement = m.group(1) != null ? '<' + mapping.jpiToUrl(m.group(1)) + '>' : '"' + mapping.jpiToUrl(m.group(2)) + '"';
					m.appendReplacement(mapped, Matcher.quoteReplacement(replacement));
				}
				write(out, m.appendTail(mapped).toString());
			}
		};
	}

	private static void write(OutputStream out, String text) throws IOException {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		writer.write(text);
		// The writer is flushed but not closed, so its buffered text reaches out and the caller's
		// stream stays open.
		writer.flush();
	}

	private static String xml(String text) {
		// The ampersand is escaped first, so that the &lt; made by the second replace is not
		// escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
