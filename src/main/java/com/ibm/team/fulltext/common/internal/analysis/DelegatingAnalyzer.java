/*
 * Lucene analyzer that chooses a token stream by field name and lets extension-contributed line
 * tokenizers handle content lines matching their regular expressions. The constructor starts an
 * extension registry reader. Its add and remove callbacks keep two maps keyed by pattern text, one
 * of configuration elements and one of compiled Patterns, while a third map caches a TokenizerPool
 * per pattern on first match. Content streams split input into lines and hand each line to every
 * matching pooled tokenizer, or pass it through unchanged. The result then goes to WordSpliter,
 * with options built from the indexing language, CJK analyzer, stemmer setting and a per-thread
 * language override.
 */
package com.ibm.team.fulltext.common.internal.analysis;

import com.ibm.team.fulltext.common.ILineTokenizer;
import com.ibm.team.fulltext.common.internal.index.IIndexingLanguage;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Delegating analyzer for fulltext. This analyzer tokenizes fields according to their
 * field name.
 */
public final class DelegatingAnalyzer extends Analyzer implements ExtensionRegistryReaderListener<Object> {

    /**
     * Field name that selects the content pipeline with wildcard awareness turned on; otherwise it
     * is handled like _content.
     */
    public final static String CONTENT_WILDCARD_AWARE = "com.ibm.team.fulltext.service.internal.analysis.DelegatingAnalyzer.ContentWildcardAware"; //$NON-NLS-1$

	private static final String TOKENIZER_EXTENSION_POINT = "tokenizer"; //$NON-NLS-1$
    private static final String TOKENIZER_PATTERN = "pattern"; //$NON-NLS-1$
    private static final String PATTERN_VALUE = "value"; //$NON-NLS-1$
    /**
     * Keyed by pattern text; one configuration element can own several patterns, so several keys
     * may map to the same element.
     */
    private final Map<String/*pattern*/, IConfigurationElement> fTokenizers = new ConcurrentHashMap<String, IConfigurationElement>();
    /**
     * Filled the first time a line matches a pattern, so a pattern's tokenizers are created only
     * when needed.
     */
    private final Map<String, TokenizerPool> fResolvedTokenizersCache = 
        new ConcurrentHashMap<String, TokenizerPool>();
	private final Map<String, Pattern> fPatternCache = new ConcurrentHashMap<String, Pattern>();
	private final Log fLog;
    private IIndexingLanguage indexingLanguage;
    private Analyzer cjkAnalyzer = null;
    /**
     * Per-thread language set by setOverridenLanguage; only createStandardStreamTokenizer reads
     * it.
     */
    private ThreadLocal<WordSpliter.Language> overridenLanguage = new ThreadLocal<WordSpliter.Language>();
    /**
     * Applied only to options built with stemming requested.
     */
    private WordSpliter.Stemmer useLanguageStemmer=WordSpliter.Stemmer.LEGACY;
  
    public DelegatingAnalyzer() {
        this.fLog = LogFactory.getLog("com.ibm.team.fulltext.common"); //$NON-NLS-1$
        // Installs the default language source before any stream is built, so getOptions always
        // has a non-null indexingLanguage.
        setIndexingLanguage(null);

        ExtensionRegistryReader<Object> extensionReader = new ExtensionRegistryReader<Object>(
                "com.ibm.team.fulltext.common", TOKENIZER_EXTENSION_POINT) { //$NON-NLS-1$
        };
        extensionReader.addListener(this);
        // Started after the fields are set up, because its callbacks write into the pattern maps.
        extensionReader.start();
    }
	
	public void handleExtensionAdded(IConfigurationElement element, Object descriptor) throws Exception {
        IConfigurationElement[] patterns = element.getChildren(TOKENIZER_PATTERN);
        
        for (IConfigurationElement pattern : patterns) {
            String patternValue = pattern.getAttribute(PATTERN_VALUE);
            // If another element already registered the same pattern text, this element replaces
            // it.
            fTokenizers.put(patternValue, element);
            fPatternCache.put(patternValue, Pattern.compile(patternValue));
        }
	}

	public void handleExtensionRemoved(IConfigurationElement element, Object descriptor) throws Exception {
        IConfigurationElement[] patterns = element.getChildren(TOKENIZER_PATTERN);
		
        for (IConfigurationElement pattern : patterns) {
            String patternValue = pattern.getAttribute(PATTERN_VALUE);
            fTokenizers.remove(patternValue);
            fPatternCache.remove(patternValue);
        }
	}

	public void handleBundleStarted(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptors) throws Exception {
		//Nothing to do
	}

	public void handleBundleStopped(String bundleSymbolicName, List<IConfigurationElement> elements, List<Object> descriptor) throws Exception {
		//Nothing to do
	}

	/**
	 * _name and _content use the line and pattern pipeline without wildcards, and the
	 * wildcard-aware field uses it with wildcards. _tags splits lines into words without stemming,
	 * and _meta goes through QuoteAnalyzer with stemming. Any other name throws
	 * UnsupportedOperationException.
	 */
	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		 if ("_name".equals(fieldName)) { //$NON-NLS-1$
			 return createStandardStreamTokenizer(reader,false);
		 }
		 if ("_tags".equals(fieldName)) { //$NON-NLS-1$
			 return tokenizeTags(reader);
		 }
		 if ("_content".equals(fieldName)) { //$NON-NLS-1$
			 return createStandardStreamTokenizer(reader,false);
		 }
		 if (CONTENT_WILDCARD_AWARE.equals(fieldName)) {
			 return createStandardStreamTokenizer(reader,true);
		 }
	     if ("_meta".equals(fieldName)) { //$NON-NLS-1$
             return tokenizeMeta(reader);
         }
	     throw new UnsupportedOperationException(NLS.bind(Messages.getString("DelegatingAnalyzer.ERROR_UNSUPPORTED_FIELD"), fieldName, new Object[0])); //$NON-NLS-1$
	}

    /**
     * Splits a tags field according to its lines and then into words.
     */
    private TokenStream tokenizeTags(Reader reader)  {
        SplitLinesTokenizer lineTokenizer = new SplitLinesTokenizer(reader);
        // getOptions(false) leaves the stemmer unset, so tags are split into words but not
        // stemmed.
        return WordSpliter.newWordSpliter(lineTokenizer,getOptions(false));
    }
	
    private TokenStream tokenizeMeta(Reader reader) {
        return new QuoteAnalyzer(getOptions(true)).tokenStream("_meta",reader); //$NON-NLS-1$
    }


    /**
     * Splits the string contained in the reader into lines, hands lines matching a registered
     * pattern to the contributed tokenizers and finally splits the result into words.
     */
    private TokenStream createStandardStreamTokenizer(Reader reader, boolean wildcardAware) {
        final SplitLinesTokenizer lineTokenizer = new SplitLinesTokenizer(reader);
        // Live view of the concurrent map, so patterns added or removed while a stream is read may
        // show up during iteration.
        final Set<Map.Entry<String, Pattern>> patternEntries = fPatternCache.entrySet();
        SplitTokenFilter delegatingPatternTokenizer = new SplitTokenFilter(lineTokenizer) {
			
			@Override
			protected void splitToken(ArtifactAttribute lineToken) {
			    String lineStr = lineToken.term();
                boolean hasMatchingTokenizer = false;
		        for (Map.Entry<String, Pattern> patternEntry : patternEntries)
		        {
		            try
		            {
		                String patternValue = patternEntry.getKey();
		                Pattern pattern = patternEntry.getValue();
		                boolean isMatching = false;
		                // A regular expression can overflow the stack on a long line; that case is
		                // treated as a match, so the line still reaches the contributed tokenizer.
		                try {
		                    isMatching = pattern.matcher(lineStr).find();
		                } catch (StackOverflowError e) {
		                    // Assume a match has been found.
		                    isMatching = true;
		                }
		                if (isMatching)
		                {
                            // The pool for a pattern is built from the configuration element
                            // registered under the same pattern text.
                            TokenizerPool tokenizerPool = fResolvedTokenizersCache.get(patternValue);
                            if (tokenizerPool == null) {
                                IConfigurationElement configElement = fTokenizers.get(patternValue);
                                tokenizerPool = new TokenizerPool(configElement);
                                fResolvedTokenizersCache.put(patternValue, tokenizerPool);
                            }

                            ILineTokenizer tokenizer = tokenizerPool.getTokenizer();
                            // When no tokenizer is obtained, this pattern does not count as
                            // handling the line.
                            if (tokenizer != null) {
                                try {
                                    tokenizer.tokenize(lineToken.toToken());
                                    Token t = null;
                                    // Every token emitted for the line is queued in order;
                                    // hasMatchingTokenizer is set only after all were read without
                                    // an IOException.
                                    while ((t = tokenizer.next()) != null)
                                    {
                                        addToQueue(t);
                                    }
                                    hasMatchingTokenizer = true;
                                } finally {
                                    // The tokenizer goes back to its pool even if tokenize or next
                                    // throws.
                                    tokenizerPool.returnTokenizer(tokenizer);
                                }
                            }
		                }
		            }
		            catch (CoreException e)
		            {
	                    // Errors are logged per pattern and the loop continues with the next
	                    // pattern.
	                    DelegatingAnalyzer.this.fLog.error(Messages.getString("DelegatingAnalyzer.ERROR_LOADING_TOKENIZER"), e); //$NON-NLS-1$
		            }
		            catch (IOException e)
		            {
	                    DelegatingAnalyzer.this.fLog.error(Messages.getString("DelegatingAnalyzer.ERROR_READING_TEXT_FROM_TOKENIZER"), e); //$NON-NLS-1$
		            }
		        }
                // A line no tokenizer handled goes to the word splitter whole, so its text is
                // still indexed; a line matched by two patterns is queued by both.
                if (!hasMatchingTokenizer) {
                    addToQueue(lineToken);
                }
			}
		};

        WordSpliter.Options options = getOptions(true);
        // Stemming is on for content, and the calling thread's override, if set, replaces the
        // language getOptions took from indexingLanguage.
        WordSpliter.Language overriden = overridenLanguage.get();
        if (overriden != null) {
            options.setLanguage(overriden);
        }
        options.setWildcardAware(wildcardAware);
        // Camel-case splitting and expansion are turned on here for content fields, but not for
        // tags.
        options.setUseCamelCase(true);
        options.setExpandCamelCaseTokens(true); 

        TokenStream wordFilter =  WordSpliter.newWordSpliter(
                delegatingPatternTokenizer, options);
        return wordFilter;
    }

    /**
     * Tells the delegating analyzer to override its indexing language with the given Language iso code.
     * This value is for the current thread only.
     * Pass null to reset to default behaviour.
     * @param iSO639Code
     */
    public void setOverridenLanguage(String iSO639Code) {
        // Only the calling thread sees the value, so a pooled thread keeps it until null is
        // passed.
        this.overridenLanguage.set(iSO639Code== null?null:WordSpliter.languageFrom(iSO639Code));
    }

    /**
     * @param indexingLanguage the language of texts that name none, or null for the JVM's
     */
    public void setIndexingLanguage(IIndexingLanguage indexingLanguage) {
        // A null argument installs a fallback that reads the JVM default locale on every call, so
        // later changes to the default are picked up.
        this.indexingLanguage = indexingLanguage != null ? indexingLanguage : new IIndexingLanguage(){
            public String getLanguage() {
                return Locale.getDefault().getLanguage();
            }
        };
    }
    
    public WordSpliter.Options getOptions(boolean stemming) {
        // A new Options object is made on each call, so a caller can change it without affecting
        // other streams; the CJK analyzer may be null.
        WordSpliter.Options options = new WordSpliter.Options();
        options.setLanguage(indexingLanguage.getLanguage());
        options.setCJKAnalyzer(cjkAnalyzer);
        if (stemming)
            options.setUseLanguageStemmer(useLanguageStemmer );
        return options;
    }

    public Analyzer getCJKAnalyzer() {
        return cjkAnalyzer;
    }

    public void setCJKAnalyzer(Analyzer analyzer) {
        this.cjkAnalyzer = analyzer;
    }
    
    public void setUseLanguageStemmer(WordSpliter.Stemmer useStemmer) {
        this.useLanguageStemmer = useStemmer;
    }

}
