package com.ibm.team.lpa.app.sparql;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;

/**
 * SPARQL queries over the lifecycle-project models.
 */
public final class QueryHelper {

	private QueryHelper() {
	}

	/**
	 * A DESCRIBE of the resources that have a literal matching the regular expression pattern (case
	 * ignored), among the given properties if any, of the given type if not null.
	 *
	 * @param type the URI or prefixed name of the resources' type, or null
	 * @param namespaces prefix declarations "prefix=uri", separated by commas or spaces, or null
	 * @param properties URIs or prefixed names of the properties to match; all if empty
	 */
	public static Query createDescribeQuery(String type, String pattern, String namespaces, String[] properties) {
		StringBuilder sparql = new StringBuilder();
		if (namespaces != null) {
			// Entries without '=' or with nothing before it are skipped; "ex=urn:ex:" becomes
			// "PREFIX ex: <urn:ex:>".
			for (String declaration : namespaces.trim().split("[,\\s]+")) { //$NON-NLS-1$
				int eq = declaration.indexOf('=');
				if (eq > 0)
					sparql.append("PREFIX ").append(declaration.substring(0, eq)).append(": <").append(declaration.substring(eq + 1)).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		sparql.append("DESCRIBE ?s WHERE { ?s ?p ?o . "); //$NON-NLS-1$
		if (type != null)
			sparql.append("?s a ").append(term(type)).append(" . "); //$NON-NLS-1$ //$NON-NLS-2$
		// Backslashes are doubled before quotes are escaped, so the backslash added before each
		// quote is not doubled again. pattern must not be null.
		sparql.append("FILTER (isLiteral(?o) && regex(str(?o), \"").append(pattern.replace("\\", "\\\\").replace("\"", "\\\"")).append("\", \"i\")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// properties must not be null; an empty array matches any property.
		if (properties.length > 0) {
			sparql.append(" && ("); //$NON-NLS-1$
			for (int i = 0; i < properties.length; i++)
				sparql.append(i == 0 ? "" : " || ").append("?p = ").append(term(properties[i])); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			sparql.append(')');
		}
		sparql.append(") }"); //$NON-NLS-1$
		return QueryFactory.create(sparql.toString());
	}

	/**
	 * A name containing "://" is a full URI and goes in angle brackets; any other is a prefixed
	 * name, whose prefix must be declared.
	 */
	private static String term(String name) {
		return name.contains("://") ? '<' + name + '>' : name; //$NON-NLS-1$
	}
}
