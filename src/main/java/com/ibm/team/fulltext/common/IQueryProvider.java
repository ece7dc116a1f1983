package com.ibm.team.fulltext.common;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;

/**
 * Makes the query for the tokens of one type of a search text.
 */
public interface IQueryProvider {

	/**
	 * @return the query, or null if the tokens of the type ask for none
	 */
	Query createQuery(String tokenType, Analyzer analyzer, ITokenGroup tokenGroup);
}
