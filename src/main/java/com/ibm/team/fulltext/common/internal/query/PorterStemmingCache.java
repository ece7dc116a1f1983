package com.ibm.team.fulltext.common.internal.query;

import java.util.HashMap;
import java.util.Map;

import org.tartarus.snowball.SnowballProgram;

/**
 * Keeps the stems made on a thread between {@link #initialize()} and {@link #clear()}, so a query
 * stems each word once.
 */
public final class PorterStemmingCache {

	private static final ThreadLocal<Map<String, String>> fgCache = new ThreadLocal<Map<String, String>>();

	private PorterStemmingCache() {
	}

	public static void initialize() {
		fgCache.set(new HashMap<String, String>());
	}

	public static void clear() {
		// The map is removed, not emptied, so a pooled thread keeps no map after the query.
		fgCache.remove();
	}

	/**
	 * @return the stem of the word by the stemmer
	 */
	public static String stem(String word, SnowballProgram stemmer) {
		Map<String, String> cache = fgCache.get();
		// The key holds the stemmer class, so stemmers of different languages never share a cached
		// stem of one word.
		String key = stemmer.getClass().getName() + ':' + word;
		// Without initialize on this thread nothing is cached, and every call stems again.
		String stem = cache == null ? null : cache.get(key);
		if (stem == null) {
			// The stemmer is changed in place, so one stemmer must not be used by two threads at
			// once.
			stemmer.setCurrent(word);
			stemmer.stem();
			stem = stemmer.getCurrent();
			if (cache != null) {
				cache.put(key, stem);
			}
		}
		return stem;
	}
}
