package com.ibm.team.fulltext.common.internal.index;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;

/**
 * A searcher over its own reader of a directory. Closing it gives up its reference to the reader,
 * which closes when no one else holds one.
 */
public class RefCountIndexSearcher extends IndexSearcher {

	public RefCountIndexSearcher(Directory directory, boolean readOnly) throws IOException {
		// Opens a fresh reader for this searcher alone, so closing the searcher gives up exactly
		// that reference.
		super(IndexReader.open(directory, readOnly));
	}

	@Override
	public void close() throws IOException {
		// This only drops this searcher's reference; the reader closes only when its count reaches
		// zero.
		getIndexReader().decRef();
	}
}
