package com.ibm.team.jfs.rdf.internal.jena;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.binding.Binding;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Writes a page of select rows as an Atom feed: the page's links (first, previous, next, last,
 * under /query), the OpenSearch counts, and an entry a row whose content is the row as a SPARQL
 * results element.
 */
public class SelectResultFeedWriter {

  private static final String SPARQL_NS = "http://www.w3.org/2005/sparql-results#"; //$NON-NLS-1$

  private final Writer out;
  private final String contextRoot;
  private final String queryStr;
  private String feedId;

  public SelectResultFeedWriter(OutputStream out, String contextRoot, String queryStr) {
    // UTF-8, to match the encoding the XML declaration states.
    this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    this.contextRoot = contextRoot;
    this.queryStr = queryStr;
  }

  private String queryUrl(String query) {
    // Escaped for use in an attribute: "token=t&page=1" is written as "token=t&amp;page=1".
    return escape(contextRoot + "/query?" + query); //$NON-NLS-1$
  }

  public void renderHeader(String uuid) throws IOException {
    // renderHeader has to come first, because renderEntry builds each entry's id from feedId.
    feedId = "urn:uuid:" + uuid; //$NON-NLS-1$
    // A new format on every call, since SimpleDateFormat is not thread-safe; the zone is UTC so
    // that the literal Z is correct.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$
    format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\"" //$NON-NLS-1$
        + " xmlns:os=\"http://a9.com/-/spec/opensearch/1.1/\">\n"); //$NON-NLS-1$
    out.write("  <id>" + feedId + "</id>\n  <title>Query results</title>\n  <updated>" + format.format(new Date()) //$NON-NLS-1$ //$NON-NLS-2$
        + "</updated>\n  <link rel=\"self\" href=\"" + queryUrl(queryStr) + "\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public void renderPageNumbers(JenaQueryResults results, int page, int size) throws IOException {
    // startIndex is page * size, so page 2 of size 10 gives 20, the index of the page's first
    // entry.
    out.write("  <os:totalResults>" + results.getResultSize() + "</os:totalResults>\n  <os:startIndex>" + page * size //$NON-NLS-1$ //$NON-NLS-2$
        + "</os:startIndex>\n  <os:itemsPerPage>" + size + "</os:itemsPerPage>\n"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  public void renderPageLink(String rel, String token, int page, int size) throws IOException {
    out.write("  <link rel=\"" + rel + "\" href=\"" + queryUrl("token=" + token + "&page=" + page + "&size=" + size) + "\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
  }

  public void renderEntry(List<String> vars, Binding row, int index) throws IOException {
    out.write("  <entry>\n    <id>" + feedId + "#" + index + "</id>\n    <title>" + index //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        + "</title>\n    <content type=\"application/xml\"><result xmlns=\"" + SPARQL_NS + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
    for (String name : vars) {
      Node value = row.get(Var.alloc(name));
      // Variables left unbound in the row and those named jfs_transform... are left out of the
      // entry.
      if (value == null || name.startsWith("jfs_transform")) { //$NON-NLS-1$
        continue;
      }
      out.write("<binding name=\"" + escape(name) + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
      if (value.isURI()) {
        out.write("<uri>" + escape(value.getURI()) + "</uri>"); //$NON-NLS-1$ //$NON-NLS-2$
      } else if (value.isBlank()) {
        out.write("<bnode>" + escape(value.getBlankNodeLabel()) + "</bnode>"); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        String datatype = value.getLiteralDatatypeURI();
        String language = value.getLiteralLanguage();
        // The datatype is written only when there is one, and an empty language tag counts as no
        // language.
        out.write("<literal" + (datatype != null ? " datatype=\"" + escape(datatype) + "\"" : "") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            + (language != null && language.length() > 0 ? " xml:lang=\"" + escape(language) + "\"" : "") + ">" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            + escape(value.getLiteralLexicalForm()) + "</literal>"); //$NON-NLS-1$
      }
      out.write("</binding>"); //$NON-NLS-1$
    }
    out.write("</result></content>\n  </entry>\n"); //$NON-NLS-1$
  }

  public void renderFooter() throws IOException {
    out.write("</feed>\n"); //$NON-NLS-1$
    // The writer buffers its output, so without this flush the end of the feed can stay unwritten.
    // The stream itself is left open.
    out.flush();
  }

  private static String escape(String text) {
    // The ampersand is replaced first, so the entities made by the later replaces are not escaped
    // again.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
  }
}
