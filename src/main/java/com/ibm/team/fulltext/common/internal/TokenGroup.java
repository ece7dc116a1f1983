/*
 * Runs an analyzer over a text once and keeps both the text and its tokens, so callers can group
 * tokens by type and map their offsets back into the text.
 */
package com.ibm.team.fulltext.common.internal;

import com.ibm.team.fulltext.common.ArtifactToken;
import com.ibm.team.fulltext.common.ITokenGroup;
import com.ibm.team.fulltext.common.internal.analysis.ArtifactAttributeImpl;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

/**
 * The tokens an analyzer made of a text for a field.
 */
public class TokenGroup implements ITokenGroup {

	private final String fText;
	private final List<ArtifactToken> fTokens;

	private TokenGroup(String text, List<ArtifactToken> tokens) {
		fText = text;
		fTokens = Collections.unmodifiableList(tokens);
	}

	public static ITokenGroup createTokenGroup(Analyzer analyzer, String field, Reader reader) throws IOException {
		// The reader is drained into a string first, so the same text is both kept and analyzed;
		// an empty reader gives no tokens and no types.
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[1024];
		for (int read; (read = reader.read(buffer)) != -1;) {
			text.append(buffer, 0, read);
		}
		List<ArtifactToken> tokens = new ArrayList<ArtifactToken>();
		TokenStream stream = analyzer.tokenStream(field, new StringReader(text.toString()));
		// Must be added before reset; it reads the stream's shared attributes, so each toToken
		// call copies the token just produced.
		ArtifactAttributeImpl attribute = ArtifactAttributeImpl.addAttributeToStream(stream);
		// Lucene requires reset before the first incrementToken, and end then close after the last
		// one.
		stream.reset();
		while (stream.incrementToken()) {
			tokens.add(attribute.toToken());
		}
		stream.end();
		stream.close();
		return new TokenGroup(text.toString(), tokens);
	}

	public Set<String> getTokenTypes() {
		// Each type once, in the order it first appears.
		Set<String> types = new LinkedHashSet<String>();
		for (ArtifactToken token : fTokens) {
			types.add(token.type());
		}
		return types;
	}

	public String getText() {
		return fText;
	}

	public List<ArtifactToken> getTokens() {
		return fTokens;
	}
}
