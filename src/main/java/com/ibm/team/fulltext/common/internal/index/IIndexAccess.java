package com.ibm.team.fulltext.common.internal.index;

import com.ibm.team.fulltext.common.internal.util.QueryUtils;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;

/**
 * Reads the indexes of some types; a null or empty scope means all types.
 */
public interface IIndexAccess {

	/**
	 * Counts the documents holding the term in all the indexes of the scope.
	 */
	int docFreq(String[] searchScope, Term term) throws IOException;

	/**
	 * docNumber is a document number of the index of that type, as termDocs gives it.
	 */
	TermFreqVector getTermFreqVector(int docNumber, String type, String field) throws IOException;

	int numDocs(String[] types) throws IOException;

	/**
	 * @return the documents found with their scores, scaled to at most 1; those below
	 *         minScoreFactor times the best score are left out
	 */
	List<QueryUtils.Pair<Document, Float>> search(String[] searchScope, Query query, Filter filter, float minScoreFactor) throws IOException;

	/**
	 * Reads only the index of the one type; the caller closes the result.
	 */
	TermDocs termDocs(String type, Term term) throws IOException;
}
