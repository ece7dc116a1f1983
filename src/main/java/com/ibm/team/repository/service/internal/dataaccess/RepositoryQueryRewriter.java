package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rewrites the repository's SQL notation into the SQL of the database provider. Names in braces
 * are rewritten, the rest of the statement is kept as it is:
 * <ul>
 * <li>{SCHEMA.TABLE} and {SCHEMA.TABLE ALIAS}, where SCHEMA is a known schema such as REPOSITORY,
 * name a table, qualified as the provider qualifies tables;</li>
 * <li>{COLUMN} and {ALIAS.COLUMN} name a column; a column named as a reserved word of the provider
 * is quoted.</li>
 * </ul>
 * Rewritten statements are kept, since the same statements are rewritten again and again.
 */
public class RepositoryQueryRewriter {

	/**
	 * The schema of the repository's own tables.
	 */
	public static final String REPOSITORY_SCHEMA = "REPOSITORY"; //$NON-NLS-1$

	/**
	 * Past this many statements, new ones are still rewritten but no longer kept.
	 */
	private static final int MAX_KEPT_STATEMENTS = 4096;

	private final IDbProvider provider;
	/**
	 * Schema names are held in upper case, so {repository.x} and {REPOSITORY.X} match alike.
	 */
	private final Set<String> schemaNames = ConcurrentHashMap.newKeySet();
	private final Map<String, String> rewritten = new ConcurrentHashMap<String, String>();

	public RepositoryQueryRewriter(IDbProvider provider) {
		this.provider = provider;
		schemaNames.add(REPOSITORY_SCHEMA);
	}

	/**
	 * Makes {NAME.TABLE} name a table of the schema NAME.
	 */
	public void addSchemaName(String schemaName) {
		if (schemaNames.add(upper(schemaName))) {
			// A new schema changes how {NAME.X} reads, so rewrites made before it may differ and
			// are dropped.
			rewritten.clear();
		}
	}

	/**
	 * Makes {NAME.TABLE} name a table of the schema.
	 */
	public void addSchema(ISchema schema) {
		addSchemaName(schema.getName());
	}

	/**
	 * @throws IllegalArgumentException if a brace is not closed or encloses nothing
	 */
	public String rewriteQuery(String query) {
		// The cache is keyed by the exact text, including case and spacing.
		String result = rewritten.get(query);
		if (result != null) {
			return result;
		}
		StringBuilder sb = new StringBuilder(query.length() + 32);
		int pos = 0;
		while (pos < query.length()) {
			int open = query.indexOf('{', pos);
			if (open < 0) {
				sb.append(query, pos, query.length());
				break;
			}
			// The first '}' after the '{' closes it, so braces do not nest. A '}' outside any
			// brace is copied as it is.
			int close = query.indexOf('}', open);
			if (close < 0) {
				throw new IllegalArgumentException(NLS.bind("Unclosed brace in the statement: {0}", query)); //$NON-NLS-1$
			}
			sb.append(query, pos, open);
			// The name is trimmed, so { ITEM_UUID } reads like {ITEM_UUID}.
			sb.append(rewriteName(query.substring(open + 1, close).trim(), query));
			pos = close + 1;
		}
		result = sb.toString();
		if (rewritten.size() < MAX_KEPT_STATEMENTS) {
			rewritten.put(query, result);
		}
		return result;
	}

	/**
	 * @return the provider's name of the table of the schema
	 */
	public String getQualifiedTableName(String schemaName, String tableName) {
		if (provider != null && provider.useSingleSchema()) {
			// For example, {REPOSITORY.ITEM_TYPES} becomes the single schema's name, a dot and
			// REPOSITORY_ITEM_TYPES. The single schema's name is not quoted.
			return provider.getSingleSchemaName() + '.' + quoteIfReserved(schemaName + '_' + tableName);
		}
		return quoteIfReserved(schemaName) + '.' + quoteIfReserved(tableName);
	}

	private String rewriteName(String name, String query) {
		if (name.length() == 0) {
			throw new IllegalArgumentException(NLS.bind("Empty braces in the statement: {0}", query)); //$NON-NLS-1$
		}
		String alias = null;
		int space = name.indexOf(' ');
		// The text after the first space is the alias: {REPOSITORY.ITEM_CURRENTS C} gives the
		// table REPOSITORY.ITEM_CURRENTS and the alias C.
		if (space > 0) {
			alias = name.substring(space + 1).trim();
			name = name.substring(0, space);
		}
		int dot = name.indexOf('.');
		// With an alias, any prefix is taken as a schema. Without one, only known schemas are, so
		// {C.ITEM_UUID} stays a column.
		if (dot > 0 && (alias != null || schemaNames.contains(upper(name.substring(0, dot))))) {
			String table = getQualifiedTableName(name.substring(0, dot), name.substring(dot + 1));
			return alias == null ? table : table + ' ' + alias;
		}
		if (alias != null) {
			throw new IllegalArgumentException(NLS.bind("{0} names no table of a known schema in the statement: {1}", name, query)); //$NON-NLS-1$
		}
		if (dot > 0) {
			// Only the column part is checked against reserved words; the alias prefix is kept as
			// written.
			return name.substring(0, dot + 1) + quoteIfReserved(name.substring(dot + 1));
		}
		return quoteIfReserved(name);
	}

	private String quoteIfReserved(String name) {
		if (provider != null && provider.getReservedWords().contains(upper(name))) {
			// A quoted name is case-sensitive, so the upper-case form is used: the form an
			// unquoted name folds to in standard SQL.
			return '"' + upper(name) + '"';
		}
		return name;
	}

	private static String upper(String name) {
		// Locale.ENGLISH keeps the case mapping fixed whatever the default locale; under a Turkish
		// locale 'i' would become a dotted capital I.
		return name.toUpperCase(Locale.ENGLISH);
	}
}
