package com.ibm.team.fulltext.common.internal.util;

import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.Query;

/**
 * Helpers to build queries.
 */
public final class QueryUtils {

	private QueryUtils() {
	}

	/**
	 * Adds the query to the boolean query, unless it is null or an empty boolean or disjunction
	 * query, which would match nothing.
	 */
	public static void conditionalAdd(BooleanQuery booleanQuery, Query query, Occur occur) {
		// An empty boolean clause added as MUST would make the whole query match nothing, so empty
		// queries are left out whatever the occur.
		if (query == null
				|| (query instanceof BooleanQuery && ((BooleanQuery) query).clauses().isEmpty())
				|| (query instanceof DisjunctionMaxQuery && !((DisjunctionMaxQuery) query).iterator().hasNext())) {
			return;
		}
		booleanQuery.add(query, occur);
	}

	/**
	 * Two values.
	 */
	public static final class Pair<A, B> {
		private final A fFirst;
		private final B fSecond;

		private Pair(A first, B second) {
			fFirst = first;
			fSecond = second;
		}

		/**
		 * Infers the type arguments from the values; either value may be null.
		 */
		public static <A, B> Pair<A, B> create(A first, B second) {
			return new Pair<A, B>(first, second);
		}

		public A getFirst() {
			return fFirst;
		}

		public B getSecond() {
			return fSecond;
		}
	}
}
