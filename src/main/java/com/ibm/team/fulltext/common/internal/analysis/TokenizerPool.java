package com.ibm.team.fulltext.common.internal.analysis;

import com.ibm.team.fulltext.common.ILineTokenizer;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The line tokenizers of one tokenizer extension: a tokenizer is lent to one stream at a time,
 * and a new one is created when none is free.
 */
public class TokenizerPool {

	private static final String CLASS_ATTRIBUTE = "class"; //$NON-NLS-1$

	private final IConfigurationElement fElement;
	/**
	 * A concurrent queue, so streams on several threads can borrow and return tokenizers without a
	 * lock.
	 */
	private final ConcurrentLinkedQueue<ILineTokenizer> fFree = new ConcurrentLinkedQueue<ILineTokenizer>();

	public TokenizerPool(IConfigurationElement element) {
		fElement = element;
	}

	public ILineTokenizer getTokenizer() throws CoreException {
		ILineTokenizer tokenizer = fFree.poll();
		// Without a configuration element nothing can be created, so an empty pool gives null.
		if (tokenizer == null && fElement != null) {
			tokenizer = (ILineTokenizer) fElement.createExecutableExtension(CLASS_ATTRIBUTE);
		}
		return tokenizer;
	}

	/**
	 * The pool has no bound and takes back whatever it is given; a returned tokenizer may be lent
	 * out again at once.
	 */
	public void returnTokenizer(ILineTokenizer tokenizer) {
		fFree.add(tokenizer);
	}
}
