/*
 * Builds one Boolean query in which every clause is required: the parsed text, then one any-of
 * clause per extra field. It runs that query on a reader opened by the text index agent. The
 * Results object keeps that searcher, so the reader stays open until close is called. Stored
 * documents are read only when iteration reaches each hit. The indexer must be a TextIndexAgent,
 * because search casts it.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.ILuceneService;
import com.ibm.team.jfs.indexing.service.internal.task.AbstractIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.task.TextIndexAgent;
import com.ibm.team.jfs.indexing.service.internal.text.AbstractTextIndexer;
import com.ibm.team.jfs.indexing.service.internal.text.FieldCollector;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

/**
 * Searches the index of a text index agent: the text is parsed over the content and the name of
 * the resources; text that does not parse is searched as plain words, with the parser's message
 * as the hits' syntax error.
 */
public class LuceneService extends AbstractService implements ILuceneService {

  public AbstractLuceneQueryResults search(String text, Map<String, String[]> extraMandatoryTerms, boolean logging,
      IHttpIndexingService indexingService, AbstractIndexAgent indexer, String userId, long ifModifiedSince,
      boolean allowedInMigration) throws TeamRepositoryException {
    // Terms without a field prefix match in either the content or the name field, and a prefixed
    // term goes only to its own field.
    QueryParser parser = new MultiFieldQueryParser(Version.LUCENE_36,
        new String[] { FieldCollector.CONTENT, AbstractTextIndexer.NAME }, TextIndexAgent.ANALYZER);
    BooleanQuery query = new BooleanQuery();
    String syntaxError = null;
    try {
      query.add(parser.parse(text), BooleanClause.Occur.MUST);
    } catch (ParseException e) {
      // The first parse message is kept even when the escaped retry succeeds. For example, "(foo"
      // fails on its open parenthesis, is escaped to "\(foo" and is searched as plain words.
      syntaxError = e.getMessage();
      try {
        query.add(parser.parse(QueryParser.escape(text)), BooleanClause.Occur.MUST);
      } catch (ParseException again) {
        throw new TeamRepositoryException(again);
      }
    }
    // extraMandatoryTerms must not be null. Values are exact terms and are not analyzed. A hit
    // needs at least one listed value in every field, so {type: [a, b]} keeps documents of type a
    // or b.
    for (Map.Entry<String, String[]> terms : extraMandatoryTerms.entrySet()) {
      BooleanQuery anyOf = new BooleanQuery();
      for (String value : terms.getValue()) {
        anyOf.add(new TermQuery(new Term(terms.getKey(), value)), BooleanClause.Occur.SHOULD);
      }
      query.add(anyOf, BooleanClause.Occur.MUST);
    }
    if (logging) {
      getLog().debug(String.format(">> Lucene query <%s> for %s", query, userId)); //$NON-NLS-1$
    }
    try {
      IndexReader reader = ((TextIndexAgent) indexer).openReader();
      IndexSearcher searcher = new IndexSearcher(reader);
      // maxDoc covers every document, so no hit is cut off. The floor of 1 keeps the requested
      // count positive on an empty index.
      ScoreDoc[] hits = searcher.search(query, Math.max(1, reader.maxDoc())).scoreDocs;
      // The reader stays open here because Results owns it and closes it in close.
      return new Results(searcher, hits, syntaxError);
    } catch (IOException e) {
      throw new TeamRepositoryException(e);
    }
  }

  private static class Results extends AbstractLuceneQueryResults {

    private final IndexSearcher searcher;
    private final ScoreDoc[] hits;
    private final String syntaxError;

    Results(IndexSearcher searcher, ScoreDoc[] hits, String syntaxError) {
      this.searcher = searcher;
      this.hits = hits;
      this.syntaxError = syntaxError;
    }

    @Override
    public int length() {
      return hits.length;
    }

    @Override
    public Iterator<LuceneHit> iterator(int start) {
      // A start past the end is clamped, so 5 hits with start 7 give subList(5, 5), which is
      // empty. A negative start throws.
      final Iterator<ScoreDoc> docs = Arrays.asList(hits).subList(Math.min(start, hits.length), hits.length).iterator();
      return new Iterator<LuceneHit>() {

        public boolean hasNext() {
          return docs.hasNext();
        }

        public LuceneHit next() {
          ScoreDoc hit = docs.next();
          try {
            Document document = searcher.doc(hit.doc);
            // The IS_PART_OF field becomes the hit's frontside URI, and the same syntax error goes
            // on every hit.
            return new LuceneHit(document.get(TextIndexAgent.URI), document.get(AbstractTextIndexer.IS_PART_OF), hit.score,
                document.get(TextIndexAgent.CONFIG_ERROR), syntaxError);
          } catch (IOException e) {
            throw new IllegalStateException(e);
          }
        }

        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }

    @Override
    public void close() {
      try {
        // This closes the reader opened in search, and no hit can be read after it.
        searcher.getIndexReader().close();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
