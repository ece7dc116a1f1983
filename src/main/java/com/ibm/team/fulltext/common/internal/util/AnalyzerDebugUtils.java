/*
 * Logs, only when the analysis log has debug enabled, each token an analyzer makes for a field
 * together with its type, and queries as they are. Both methods check the debug level first, so
 * nothing is analyzed or formatted while it is off.
 */
package com.ibm.team.fulltext.common.internal.util;

import com.ibm.team.repository.common.LogFactory;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.search.Query;

/**
 * Prints, at debug level only, the tokens an analyzer makes of a text and the queries run.
 */
public final class AnalyzerDebugUtils {

	private static final Log fgLog = LogFactory.getLog("com.ibm.team.fulltext.common.analysis"); //$NON-NLS-1$

	private AnalyzerDebugUtils() {
	}

	public static void printTokens(Analyzer analyzer, Reader reader, String field) {
		// Returning here leaves the reader unread, so with debug off the analyzer never runs.
		if (!fgLog.isDebugEnabled()) {
			return;
		}
		StringBuilder tokens = new StringBuilder(field).append(':');
		try {
			TokenStream stream = analyzer.tokenStream(field, reader);
			CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
			TypeAttribute type = stream.addAttribute(TypeAttribute.class);
			while (stream.incrementToken()) {
				// Each token adds its term text and then its type, so a field "name" with two
				// tokens logs "name: [quick T] [fox T]", where T is each token's type.
				tokens.append(" [").append(term).append(' ').append(type.type()).append(']'); //$NON-NLS-1$
			}
			stream.close();
		} catch (IOException e) {
			// An I/O failure is not rethrown: the tokens read so far are still logged, followed by
			// the exception.
			tokens.append(' ').append(e);
		}
		fgLog.debug(tokens);
	}

	public static void printQuery(Query query) {
		if (fgLog.isDebugEnabled()) {
			fgLog.debug(query);
		}
	}
}
