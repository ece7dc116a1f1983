package com.ibm.team.fulltext.common.internal.analysis;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * A filter that hands each token of its input to {@link #splitToken} and puts out the tokens that
 * queues for it, in order; a token for which nothing is queued is dropped.
 */
public abstract class SplitTokenFilter extends TokenFilter {

	private final LinkedList<Token> fQueue = new LinkedList<Token>();
	private final ArtifactAttributeImpl fArtifactAtt;

	protected SplitTokenFilter(TokenStream input) {
		super(input);
		fArtifactAtt = ArtifactAttributeImpl.addAttributeToStream(this);
	}

	/**
	 * Gets the current input token and queues what should replace it through addToQueue; queuing
	 * nothing drops it.
	 */
	protected abstract void splitToken(ArtifactAttribute token);

	protected void addToQueue(Token token) {
		fQueue.add(token);
	}

	protected void addToQueue(ArtifactAttribute token) {
		fQueue.add(token.toToken());
	}

	@Override
	public final boolean incrementToken() throws IOException {
		// Input tokens are pulled until one of them queues something, so a token that queues
		// nothing just vanishes.
		while (fQueue.isEmpty()) {
			if (!input.incrementToken()) {
				return false;
			}
			splitToken(fArtifactAtt);
		}
		// Cleared first so that no attribute of the last input token carries over to the queued
		// one.
		clearAttributes();
		fArtifactAtt.setToken(fQueue.removeFirst());
		return true;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		// Tokens still queued from the last stream are dropped so they do not come out of the next
		// one.
		fQueue.clear();
	}
}
