package com.ibm.team.fulltext.common;

import java.util.LinkedList;

import org.apache.lucene.analysis.Token;

/**
 * A line tokenizer that queues the tokens it makes of a line and hands them out in order.
 */
public abstract class AbstractLineTokenizer implements ILineTokenizer {

	private final LinkedList<Token> fQueue = new LinkedList<Token>();

	protected void addToQueue(Token token) {
		fQueue.add(token);
	}

	public Token next() {
		// poll gives null once the queue is empty, which marks the end of the line.
		return fQueue.poll();
	}
}
