/*
 * Parses a SPARQL results XML document into rows, each mapping a variable name to its Binding in
 * the order the bindings appear. The parse method reads every result element up front into a list
 * and returns an IQueryResults whose iterator walks that list. A Binding records the value
 * element's local name (such as uri or literal), its text, and its xml:lang and datatype
 * attributes.
 */
package com.ibm.team.jfs.app.query.results;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One row of SPARQL results: its bindings by variable name.
 */
public class QueryResult {

    private static final String NS = "http://www.w3.org/2005/sparql-results#"; //$NON-NLS-1$

    private final Map<String, Binding> bindings = new LinkedHashMap<String, Binding>();

    public Map<String, Binding> getBindings() {
        return bindings;
    }

    /**
     * The rows of a SPARQL results XML document.
     */
    public static IQueryResults parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A document that carries a DOCTYPE declaration fails to parse with an exception instead
        // of being read.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
        // Without namespace awareness, the getElementsByTagNameNS lookups below would find no
        // result or binding elements.
        factory.setNamespaceAware(true);
        NodeList results = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(NS, "result"); //$NON-NLS-1$
        final List<QueryResult> rows = new ArrayList<QueryResult>();
        for (int i = 0; i < results.getLength(); i++) {
            QueryResult row = new QueryResult();
            // This search covers every descendant of the result element, not only its direct
            // children.
            NodeList bindings = ((Element) results.item(i)).getElementsByTagNameNS(NS, "binding"); //$NON-NLS-1$
            for (int j = 0; j < bindings.getLength(); j++) {
                Element binding = (Element) bindings.item(j);
                Element value = null;
                // Stops at the first element child, which skips any whitespace text nodes that
                // come before the value element.
                for (org.w3c.dom.Node n = binding.getFirstChild(); n != null && value == null; n = n.getNextSibling()) {
                    value = n instanceof Element ? (Element) n : null;
                }
                // A binding with no element child is left out of the row; a repeated name replaces
                // the earlier value.
                if (value != null) {
                    // DOM getAttribute returns an empty string for a missing attribute, and
                    // Binding turns that into null.
                    row.bindings.put(binding.getAttribute("name"), new Binding(value.getLocalName(), value.getTextContent(), //$NON-NLS-1$
                            value.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang"), value.getAttribute("datatype"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
            rows.add(row);
        }
        // Each call to iterator() starts again from the first row of the same list.
        return new IQueryResults() {
            public Iterator<QueryResult> iterator() {
                return rows.iterator();
            }
        };
    }

    /**
     * A variable's value: its kind (uri, literal, bnode), text, language and datatype.
     */
    public static class Binding {

        private final String type;
        private final String value;
        private final String lang;
        private final String datatype;

        public Binding(String type, String value, String lang, String datatype) {
            this.type = type;
            this.value = value;
            // Both lang and datatype must be non-null here; an empty string is stored as null.
            this.lang = lang.length() > 0 ? lang : null;
            this.datatype = datatype.length() > 0 ? datatype : null;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getLang() {
            return lang;
        }

        public String getDatatype() {
            return datatype;
        }
    }
}
