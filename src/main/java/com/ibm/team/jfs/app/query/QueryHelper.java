package com.ibm.team.jfs.app.query;

import com.ibm.team.jfs.app.query.ast.Query;
import com.ibm.team.jfs.app.query.ast.Term;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the dashboard web client's queries and writes them as SPARQL. A query is triple patterns
 * separated by " . "; a pattern of two terms (predicate and object) is about ?uri. Terms are
 * variables (?x), prefixed names (dc:title), URIs (&lt;…&gt;) or quoted literals. The property
 * list names, separated by commas, the properties of ?uri to select as well; the namespace list
 * gives prefix=URI pairs separated by commas.
 */
public class QueryHelper {

    private static final String SUBJECT = "?uri"; //$NON-NLS-1$

    public Query parseInputQueryUnencoded(String q) throws InvalidQuerySyntax {
        Query query = new Query();
        List<Term> terms = new ArrayList<Term>();
        int i = 0;
        // Runs once more at the end so the last pattern closes without a dot. A trailing dot or an
        // empty query leaves a pattern of 0 terms and throws.
        while (i <= q.length()) {
            while (i < q.length() && Character.isWhitespace(q.charAt(i))) {
                i++;
            }
            // A dot ends a pattern only where a term would start, so "?t." keeps its dot as part
            // of the term; put whitespace before separating dots.
            if (i == q.length() || q.charAt(i) == '.') {
                // Two terms are about ?uri: "dc:title ?t" becomes "?uri dc:title ?t".
                if (terms.size() == 2) {
                    terms.add(0, new Term(SUBJECT));
                }
                if (terms.size() != 3) {
                    throw new InvalidQuerySyntax("A pattern has " + terms.size() + " terms: " + q); //$NON-NLS-1$ //$NON-NLS-2$
                }
                query.addPattern(terms.get(0), terms.get(1), terms.get(2));
                terms.clear();
                i++;
                continue;
            }
            int end = i + 1;
            char c = q.charAt(i);
            if (c == '"') {
                while (end < q.length() && q.charAt(end) != '"') {
                    // A backslash skips the next character, so \" does not end the literal; end
                    // may step past the length.
                    end += q.charAt(end) == '\\' ? 2 : 1;
                }
                if (end >= q.length()) {
                    throw new InvalidQuerySyntax("Unterminated literal: " + q.substring(i)); //$NON-NLS-1$
                }
                // Takes the closing quote into the term.
                end++;
            } else if (c == '<') {
                // indexOf gives -1 when there is no '>', so end becomes 0.
                end = q.indexOf('>', i) + 1;
                if (end == 0) {
                    throw new InvalidQuerySyntax("Unterminated URI: " + q.substring(i)); //$NON-NLS-1$
                }
            } else {
                while (end < q.length() && !Character.isWhitespace(q.charAt(end))) {
                    end++;
                }
            }
            terms.add(new Term(q.substring(i, end)));
            i = end;
        }
        return query;
    }

    public List<String> parsePropertyList(String properties) {
        List<String> list = new ArrayList<String>();
        // Blank entries are dropped: "dc:title, ,dc:creator" gives [dc:title, dc:creator].
        for (String property : properties.split(",")) { //$NON-NLS-1$
            if (property.trim().length() > 0) {
                list.add(property.trim());
            }
        }
        return list;
    }

    public Map<String, String> parseNamespaceList(String namespaces) throws InvalidQuerySyntax {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : namespaces.split(",")) { //$NON-NLS-1$
            int equals = pair.indexOf('=');
            // Rejects pairs with no '=' or an empty prefix, so an empty list throws. Only the
            // first '=' splits, so a URI may contain '='.
            if (equals <= 0) {
                throw new InvalidQuerySyntax("A namespace is not prefix=URI: " + pair); //$NON-NLS-1$
            }
            map.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
        }
        return map;
    }

    public String generateSparqlQuery(Query query, Map<String, String> namespaces, List<String> properties) {
        StringBuilder sparql = new StringBuilder();
        // HashMap order, so the PREFIX lines come in no fixed order.
        for (Map.Entry<String, String> ns : namespaces.entrySet()) {
            sparql.append("PREFIX ").append(ns.getKey()).append(": <").append(ns.getValue()).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        sparql.append("SELECT DISTINCT ").append(SUBJECT); //$NON-NLS-1$
        // Property i is selected as ?pi: [dc:title] gives "SELECT DISTINCT ?uri ?p0".
        for (int i = 0; i < properties.size(); i++) {
            sparql.append(" ?p").append(i); //$NON-NLS-1$
        }
        sparql.append("\nWHERE {\n"); //$NON-NLS-1$
        for (Term[] pattern : query.getPatterns()) {
            // Term values are written exactly as parsed.
            sparql.append("  ").append(pattern[0].getValue()).append(' ').append(pattern[1].getValue()).append(' ') //$NON-NLS-1$
                    .append(pattern[2].getValue()).append(" .\n"); //$NON-NLS-1$
        }
        for (int i = 0; i < properties.size(); i++) {
            // OPTIONAL keeps rows of ?uri that lack the property; their ?pi is unbound.
            sparql.append("  OPTIONAL { ").append(SUBJECT).append(' ').append(properties.get(i)).append(" ?p").append(i).append(" }\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return sparql.append('}').toString();
    }
}
