package com.ibm.team.fulltext.common.internal.query;

import com.ibm.team.fulltext.common.ArtifactToken;
import com.ibm.team.fulltext.common.IQueryProvider;
import com.ibm.team.fulltext.common.ITokenGroup;
import com.ibm.team.fulltext.common.internal.util.QueryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * Asks for every word of the tokens of a type, in any of the searched fields. A word is found as
 * it stands, by a token made over the same text (its initials, say), or by all the parts it was
 * split into; terms with '?' or '*' are wildcards. Tags are not stemmed: they are asked for by the
 * words of the text as written, in lower case.
 */
public class DefaultQueryProvider implements IQueryProvider {

	private static final String[] FIELDS = { "_name", "_content", "_meta", "_tags" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public Query createQuery(String tokenType, Analyzer analyzer, ITokenGroup tokenGroup) {
		List<ArtifactToken> tokens = new ArrayList<ArtifactToken>();
		for (ArtifactToken token : tokenGroup.getTokens()) {
			// Tokens of other types, and empty ones, add nothing to the query.
			if (token.type().equals(tokenType) && token.length() > 0) {
				tokens.add(token);
			}
		}
		BooleanQuery query = new BooleanQuery();
		// Each top-level group is a MUST clause, so every word of the text has to match.
		for (int i = 0; i < tokens.size();) {
			int end = groupEnd(tokens, i, tokens.size());
			QueryUtils.conditionalAdd(query, groupQuery(tokenGroup.getText(), tokens, i, end), Occur.MUST);
			i = end;
		}
		// null, not an empty query, when no token of the type gave a clause.
		return query.clauses().isEmpty() ? null : query;
	}

	/**
	 * @return the end of the group the token at from starts: the tokens after it within its text
	 */
	private static int groupEnd(List<ArtifactToken> tokens, int from, int to) {
		// Tokens must come in order, with a token's parts right after it: "FooBar" 0-6, "foo" 0-3
		// and "bar" 3-6 form one group.
		ArtifactToken root = tokens.get(from);
		int i = from + 1;
		while (i < to && tokens.get(i).startOffset() >= root.startOffset() && tokens.get(i).endOffset() <= root.endOffset()) {
			i++;
		}
		return i;
	}

	private static Query groupQuery(String text, List<ArtifactToken> tokens, int from, int to) {
		ArtifactToken root = tokens.get(from);
		BooleanQuery alternatives = new BooleanQuery();
		int i = from;
		// Tokens with exactly the root's span are alternatives to it, such as its initials; any
		// one of them may match.
		for (; i < to && tokens.get(i).startOffset() == root.startOffset() && tokens.get(i).endOffset() == root.endOffset(); i++) {
			alternatives.add(termQuery(text, tokens.get(i)), Occur.SHOULD);
		}
		BooleanQuery parts = new BooleanQuery();
		// The other tokens of the group are its parts; all of them must match, as one more
		// alternative to the root.
		while (i < to) {
			int end = groupEnd(tokens, i, to);
			QueryUtils.conditionalAdd(parts, groupQuery(text, tokens, i, end), Occur.MUST);
			i = end;
		}
		QueryUtils.conditionalAdd(alternatives, parts, Occur.SHOULD);
		return alternatives;
	}

	private static Query termQuery(String text, ArtifactToken token) {
		String term = token.toString();
		boolean wildcard = term.indexOf('*') >= 0 || term.indexOf('?') >= 0;
		BooleanQuery query = new BooleanQuery();
		for (String field : FIELDS) {
			Term t = new Term(field, term);
			// For tags the original text of the span, in lower case, is asked for instead of the
			// stemmed term; wildcards, and offsets past the text, keep the term.
			if (field.equals("_tags") && !wildcard && token.endOffset() <= text.length()) { //$NON-NLS-1$
				t = new Term(field, text.substring(token.startOffset(), token.endOffset()).toLowerCase(Locale.ENGLISH));
			}
			// Each field is a SHOULD, so a match in any one of them is enough.
			query.add(wildcard ? new WildcardQuery(t) : new TermQuery(t), Occur.SHOULD);
		}
		return query;
	}
}
