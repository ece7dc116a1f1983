package com.ibm.team.fulltext.common.internal.query;

import com.ibm.team.fulltext.common.internal.index.IIndexAccess;
import com.ibm.team.fulltext.common.internal.util.QueryUtils.Pair;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermFreqVector;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.TermQuery;

/**
 * Builds the query for artifacts like a given one: any of its name and content terms, each
 * weighted by how often it occurs. Terms no other artifact holds count as unknown. The filter,
 * when an id is given, leaves that artifact out.
 */
public class FindRelatedQueryBuilder {

	private static final String[] FIELDS = { "_name", "_content" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * These counts add up over every query this builder builds; nothing resets them.
	 */
	private int fKnownTermCount;
	private int fUnknownTermCount;

	/**
	 * Takes the terms of the indexed artifact of the id and type.
	 */
	public Pair<BooleanQuery, BooleanQuery> buildQuery(String id, String type, String constrainType, String[] searchScope, IIndexAccess indexAccess) throws IOException {
		// A LinkedHashMap keeps the terms in the order they were first met, so the clauses follow
		// that order.
		Map<Term, Integer> terms = new LinkedHashMap<Term, Integer>();
		TermDocs docs = indexAccess.termDocs(type, new Term("_id", id)); //$NON-NLS-1$
		try {
			// Only the first document with the id is used; with none there are no terms and the
			// query is empty.
			if (docs.next()) {
				for (String field : FIELDS) {
					TermFreqVector vector = indexAccess.getTermFreqVector(docs.doc(), type, field);
					for (int i = 0; vector != null && i < vector.size(); i++) {
						// The term frequency becomes the boost; the same word in name and content
						// gives two terms, one per field.
						terms.put(new Term(field, vector.getTerms()[i]), vector.getTermFrequencies()[i]);
					}
				}
			}
		} finally {
			docs.close();
		}
		// own is 1 because the indexed artifact holds each of its own terms, and that one document
		// should not make a term known.
		return create(terms, id, 1, searchScope, indexAccess);
	}

	/**
	 * Takes the terms of the name and content.
	 */
	public Pair<BooleanQuery, BooleanQuery> buildQuery(String id, String name, String content, String type, String[] searchScope, IIndexAccess indexAccess, Analyzer analyzer) throws IOException {
		Map<Term, Integer> terms = new LinkedHashMap<Term, Integer>();
		addTerms(terms, FIELDS[0], name, analyzer);
		addTerms(terms, FIELDS[1], content, analyzer);
		// own is 0: the text is not taken from the index, so any document holding a term makes it
		// known.
		return create(terms, id, 0, searchScope, indexAccess);
	}

	public Pair<BooleanQuery, BooleanQuery> buildQuery(String name, String content, String type, String[] searchScope, IIndexAccess indexAccess, Analyzer analyzer) throws IOException {
		return buildQuery(null, name, content, type, searchScope, indexAccess, analyzer);
	}

	public int getKnownTermCount() {
		return fKnownTermCount;
	}

	public int getUnknownTermCount() {
		return fUnknownTermCount;
	}

	private static void addTerms(Map<Term, Integer> terms, String field, String text, Analyzer analyzer) throws IOException {
		// A null name or content adds no terms.
		if (text == null) {
			return;
		}
		TokenStream stream = analyzer.tokenStream(field, new StringReader(text));
		CharTermAttribute termAtt = stream.addAttribute(CharTermAttribute.class);
		while (stream.incrementToken()) {
			Term term = new Term(field, termAtt.toString());
			Integer count = terms.get(term);
			// Counts how often each term occurs: "bug bug fix" gives bug=2 and fix=1.
			terms.put(term, count == null ? 1 : count + 1);
		}
		stream.close();
	}

	/**
	 * @param own how many of the documents holding a term are the artifact's own
	 */
	private Pair<BooleanQuery, BooleanQuery> create(Map<Term, Integer> terms, String id, int own, String[] searchScope, IIndexAccess indexAccess) throws IOException {
		BooleanQuery query = new BooleanQuery();
		for (Map.Entry<Term, Integer> entry : terms.entrySet()) {
			// With own 1, a term that only one document holds (the artifact itself) counts as
			// unknown and gets no clause.
			if (indexAccess.docFreq(searchScope, entry.getKey()) <= own) {
				fUnknownTermCount++;
			} else {
				fKnownTermCount++;
				TermQuery termQuery = new TermQuery(entry.getKey());
				// A term met three times weighs three times as much as a term met once.
				termQuery.setBoost(entry.getValue());
				query.add(termQuery, Occur.SHOULD);
			}
		}
		BooleanQuery filter = null;
		// With no id the filter stays null; otherwise it matches every document except the one
		// with that id.
		if (id != null) {
			filter = new BooleanQuery();
			filter.add(new MatchAllDocsQuery(), Occur.MUST);
			filter.add(new TermQuery(new Term("_id", id)), Occur.MUST_NOT); //$NON-NLS-1$
		}
		return Pair.create(query, filter);
	}
}
