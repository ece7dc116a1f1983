package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Copies streams.
 */
public class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Copies all of the reader to the writer, and flushes the writer.
	 */
	public static void pipe(Reader reader, Writer writer) throws IOException {
		char[] buffer = new char[4096];
		// This copies in 4096-char chunks until read returns -1. Neither stream is closed here.
		for (int n; (n = reader.read(buffer)) != -1;) {
			writer.write(buffer, 0, n);
		}
		writer.flush();
	}
}
