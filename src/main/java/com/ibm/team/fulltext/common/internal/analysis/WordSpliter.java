/*
 * Builds Lucene token streams that break text into words for a chosen language. Callers fill an
 * Options object, then call newSimpleWordSpliter to read raw text from a Reader, or newWordSpliter
 * to refine an existing token stream. Chinese and Japanese go to a caller-supplied CJK analyzer if
 * there is one, otherwise to a smart Chinese or Japanese analyzer. An existing stream is first
 * turned back into text by TokenStreamReader so that analyzer can tokenize it again. Other
 * languages get whitespace splitting, or the defaultTokenizer filter chain ending in optional
 * stemming.
 */
package com.ibm.team.fulltext.common.internal.analysis;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.apache.lucene.analysis.ja.JapaneseAnalyzer;
import org.apache.lucene.analysis.ja.JapaneseTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.util.Version;
import org.tartarus.snowball.SnowballProgram;
import org.tartarus.snowball.ext.EnglishStemmer;
import org.tartarus.snowball.ext.FrenchStemmer;
import org.tartarus.snowball.ext.German2Stemmer;
import org.tartarus.snowball.ext.HungarianStemmer;
import org.tartarus.snowball.ext.PortugueseStemmer;
import org.tartarus.snowball.ext.RussianStemmer;
import org.tartarus.snowball.ext.SpanishStemmer;
import org.tartarus.snowball.ext.TurkishStemmer;

public class WordSpliter {
	
	
	/** 
	 * Maps ISO language codes to the supported languages.
	 */
	private static Map<String, Language> Languages = new HashMap<String, Language>();
	static {		
		// Keys are the exact strings from Locale.getLanguage() or literal two-letter codes.
		// Lookups are exact and case-sensitive, so "EN" or "en_US" find nothing.
		Languages.put(Locale.CHINESE.getLanguage(), Language.CHINESE);
		Languages.put(Locale.ENGLISH.getLanguage(), Language.ENGLISH);
		Languages.put(Locale.FRENCH.getLanguage(), Language.FRENCH);
		Languages.put(Locale.GERMAN.getLanguage(), Language.GERMAN);
		Languages.put("hu", Language.HUNGARIAN);
		Languages.put(Locale.JAPANESE.getLanguage(), Language.JAPANESE);
		Languages.put(Locale.KOREAN.getLanguage(), Language.KOREAN);
		Languages.put("pl", Language.POLISH);
		Languages.put("pt", Language.PORTUGUESE);
		Languages.put("ru", Language.RUSSIAN);
		Languages.put("es", Language.SPANISH);
		Languages.put("tr", Language.TURKISH);
	}
	
	public enum Language { CHINESE, ENGLISH, FRENCH, GERMAN, HUNGARIAN, JAPANESE, KOREAN, POLISH, PORTUGUESE,RUSSIAN,SPANISH,TURKISH,UNKNOWN}
	public enum Stemmer { ON, OFF, LEGACY }
	
	/**
	 * A code with no entry becomes UNKNOWN, and so does null, because HashMap.get(null) returns
	 * null when no null key was stored.
	 */
	public static Language languageFrom(String language) {
		Language result = Languages.get(language);
		if(result == null) return Language.UNKNOWN;
		return result;
	}
	
	public static class Options {
		boolean wildcardAware;
		boolean useCamelCase;
		boolean expandCamelCaseTokens;
		/**
		 * With these defaults an untouched Options does no stemming and treats the text as
		 * UNKNOWN, so it never takes the CJK branches.
		 */
		Stemmer useLanguageStemmer = Stemmer.OFF;
		Language language = Language.UNKNOWN;
		/**
		 * Only the CHINESE and JAPANESE branches read this analyzer; every other language ignores
		 * it.
		 */
		private Analyzer cjkAnalyzer;
		public Options(){}
		
		/**
		 * if source term is likely to be wildcard searchable.( so keep it unchanged) 
		 */
		public void setWildcardAware(boolean wildcardAware){
			this.wildcardAware = wildcardAware;
		}
		
		/**
		 * LazyNSubstantive, OpenTree
		 * @param useCamelCase whether break interCapped, ACRONYMS into separate pieces.
		 */
		public void setUseCamelCase(boolean useCamelCase){
			this.useCamelCase = useCamelCase;
		}
		
		/**
		 * 
		 * @param expandCamelCaseTokens keep the previous source token ?
		 */
		public void setExpandCamelCaseTokens(boolean expandCamelCaseTokens){
			this.expandCamelCaseTokens = expandCamelCaseTokens;
		}

		public void setUseLanguageStemmer(Stemmer useLanguageStemmer) {
			this.useLanguageStemmer = useLanguageStemmer;			
		}

		public void setLanguage(Language language){
			this.language = language;
		}
		
		/**
		 * Unrecognised codes quietly give UNKNOWN rather than raising an error.
		 */
		public void setLanguage(String language){
			this.language = WordSpliter.languageFrom(language);
		}
		
		public void setCJKAnalyzer(Analyzer cjkAnalyzer) {
			this.cjkAnalyzer = cjkAnalyzer;
		}
	}
	
	/**
	 * Only language and cjkAnalyzer affect this path; every language other than Chinese and
	 * Japanese, UNKNOWN included, is just split on whitespace.
	 */
	public static TokenStream newSimpleWordSpliter(final Reader reader, final Options options){
		switch (options.language) {
		case CHINESE:
			if(options.cjkAnalyzer != null){
				return jfsCJKTokenizer(reader,options.cjkAnalyzer);
			}else{
				return chineseTokenizer(reader);
			}	
		case JAPANESE:			
			if(options.cjkAnalyzer != null){
				return jfsCJKTokenizer(reader,options.cjkAnalyzer);
			}else{
				return japaneseTokenizer(reader);
			}		
		default:			
			return new WhitespaceTokenizer(Version.LUCENE_36, reader); 
		}
	}
	
	/**
	 * Unlike the Reader variant, non-CJK languages here get the full defaultTokenizer chain, so
	 * the camel-case, wildcard and stemmer options take effect.
	 */
	public static TokenStream newWordSpliter(TokenStream input,
    		Options options) {
		switch(options.language){
		case CHINESE:
			if(options.cjkAnalyzer != null){
				return jfsCJKTokenizer(input,options.cjkAnalyzer);
			}else{
				return chineseTokenizer(input);
			}				
		case JAPANESE:
			if(options.cjkAnalyzer != null){
				return jfsCJKTokenizer(input,options.cjkAnalyzer);
			}else{
				return japaneseTokenizer(input);	
			}			
		default:
			return defaultTokenizer(input, options);
		}		
	}

	private static TokenStream jfsCJKTokenizer(TokenStream input,
			Analyzer cjkAnalyzer) {
		// For example, terms "ab" and "c" reach the analyzer as the text "ab c ".
		return jfsCJKTokenizer(new TokenStreamReader(input),cjkAnalyzer);
	}

	private static TokenStream jfsCJKTokenizer(final Reader reader,
			Analyzer cjkAnalyzer) {
		return cjkAnalyzer.tokenStream(null, reader);
	}
	/**
	 * Default Tokenizer
	 * @param input the source token stream
	 * @param options the splitting options
	 * @return the filtered token stream
	 */
	public static TokenStream defaultTokenizer(TokenStream input,
			Options options) {
		// CamelCaseFilter runs before LowerCaseFilter, so it still sees the original capital
		// letters.
		TokenStream nonAlphaNumSplitFilter = new NonAlphaNumSplitFilter(input,options.wildcardAware);
		TokenStream camelCaseFilter;
		if(options.useCamelCase){
			camelCaseFilter = new CamelCaseFilter(nonAlphaNumSplitFilter,options.expandCamelCaseTokens);
		}else{
			camelCaseFilter = nonAlphaNumSplitFilter;
		}
		LowerCaseFilter lowerCaseFilter = new LowerCaseFilter(camelCaseFilter) ;
		StopFilter stopFilter = new StopFilter(lowerCaseFilter);
		
		// ON picks a Snowball stemmer by language, and languages with no case below leave stemmer
		// null and skip stemming. LEGACY stems whatever the language, and OFF or any other value
		// keeps the stop-filtered tokens unchanged.
		switch(options.useLanguageStemmer){
		case ON:
			SnowballProgram stemmer = null;
			switch(options.language){
			case ENGLISH:stemmer = new EnglishStemmer();break;
			case FRENCH:stemmer = new FrenchStemmer();break;
			case GERMAN:stemmer = new German2Stemmer();break;
			case HUNGARIAN:stemmer = new HungarianStemmer();break;
			case PORTUGUESE:stemmer = new PortugueseStemmer();break;
			case RUSSIAN:stemmer = new RussianStemmer();break;
			case SPANISH:stemmer  = new SpanishStemmer();break;
			case TURKISH:stemmer = new TurkishStemmer();break;
			}
			if (stemmer == null) {
				return stopFilter;
			} else {
				return new PorterStemFilter(stopFilter, stemmer);
			}
		case LEGACY:
			return new LegacyPorterStemFilter(stopFilter);
		default:
			return stopFilter;	
		}
	}
	
	private static TokenStream japaneseTokenizer(TokenStream input) {
		return japaneseTokenizer(new TokenStreamReader(input));		
	}

	private static TokenStream japaneseTokenizer(final Reader reader) {
		// A new analyzer is built on every call, with no user dictionary, SEARCH mode, the default
		// stop words and an empty stop-tag set, so no part-of-speech tag is filtered out.
		Analyzer japaneseAnalyzer = new JapaneseAnalyzer(Version.LUCENE_36,
				null, JapaneseTokenizer.Mode.SEARCH,
				JapaneseAnalyzer.getDefaultStopSet(), Collections.EMPTY_SET);
		return japaneseAnalyzer.tokenStream(null, reader);
	}

	private static TokenStream chineseTokenizer(TokenStream input) {
		return chineseTokenizer(new TokenStreamReader(input));
	}

	private static TokenStream chineseTokenizer(final Reader  reader) {
		// As with the Japanese path, each call creates its own analyzer instance.
		Analyzer chineseAnalyzer = new SmartChineseAnalyzer(
				Version.LUCENE_36);
		TokenStream chineseTokenizer = chineseAnalyzer.tokenStream(null,
				reader);
		return new ChineseTokenizerWorkaroundFilter(chineseTokenizer);
	}
	
	/**
	 * Exposes the terms of a token stream as characters, separated by spaces.
	 */
	private static class TokenStreamReader extends Reader {
		TokenStream input;
		/**
		 * A value of -1 means no term is current; otherwise it is the index of the last character
		 * handed out from termAtt.
		 */
		int tokenIndex = -1;
		CharTermAttribute termAtt;
		TypeAttribute typeAtt;
		/**
		 * Receives the type of each token at the moment that token is pulled from input.
		 */
		ArrayList<String> types;

		public TokenStreamReader(TokenStream input) {
			this.input = input;
			this.termAtt =  (CharTermAttribute)input.getAttribute(CharTermAttribute.class);
			this.typeAtt =  (TypeAttribute)input.getAttribute(TypeAttribute.class);
			this.types = new ArrayList<String>();
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			int read = 0;
			for (int i = 0; i < len; i++) {
				int c = nextChar();
				if (c == -1) {
					if (read == 0)
						return -1;
					break;
				}
				cbuf[off + i] = (char) c;
				read++;
			}
			return read;
		}

		@Override
		public int read() throws IOException {
			return nextChar();
		}

		/**
		 * Tracing term "ab": the first call advances input and returns 'a' (index 0). The next
		 * call returns 'b' (index 1). The third sees the last index, resets to -1 and returns ' '.
		 * Every term, the last one included, is therefore followed by exactly one space.
		 */
		private int nextChar() throws IOException {
			if (tokenIndex == -1) {
				if(!input.incrementToken()) return -1;
				types.add(typeAtt.type());
			}
			else if (tokenIndex == termAtt.length() - 1) {
				tokenIndex = -1;
				return ' ';
			}
			return termAtt.charAt(++tokenIndex);
		}

		@Override
		public void close() throws IOException {
			// Closing the reader also closes the wrapped token stream, so the analyzer that
			// consumes this reader takes over ownership of input.
			input.close();
		}
	}
}
