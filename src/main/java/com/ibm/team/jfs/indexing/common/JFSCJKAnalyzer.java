/*
 * Wraps a CJKAnalyzer built from the given version and stop words, and forwards both token stream
 * methods to it unchanged, so tokens are exactly those of the CJK analyzer.
 */
package com.ibm.team.jfs.indexing.common;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.util.Version;

/**
 * Lucene's CJK analyzer, which is final, as an analyzer the indexes can be given.
 */
public final class JFSCJKAnalyzer extends Analyzer {

	private final CJKAnalyzer delegate;

	public JFSCJKAnalyzer(Version version, Set<?> stopWords) {
		delegate = new CJKAnalyzer(version, stopWords);
	}

	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		return delegate.tokenStream(fieldName, reader);
	}

	@Override
	public TokenStream reusableTokenStream(String fieldName, Reader reader) throws IOException {
		// No stream state is kept here, so the delegate alone decides whether a stream is reused.
		return delegate.reusableTokenStream(fieldName, reader);
	}
}
