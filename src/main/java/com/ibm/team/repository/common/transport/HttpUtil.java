package com.ibm.team.repository.common.transport;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP helpers shared by the client and the server: media types, character sets and header
 * values.
 */
public class HttpUtil {

	/**
	 * The representations a request may ask for, by the media type that names them.
	 */
	public enum MediaType {
		ANY("*/*"), //$NON-NLS-1$
		HTML("text/html"), //$NON-NLS-1$
		JSON("application/json"), //$NON-NLS-1$
		APP("application/atom+xml"), //$NON-NLS-1$
		RSS("application/rss+xml"), //$NON-NLS-1$
		XHTML("application/xhtml+xml"), //$NON-NLS-1$
		XML("application/xml"), //$NON-NLS-1$
		/**
		 * TEXT comes before TEXT_PLAIN with the same type, so fromString always returns TEXT for
		 * text/plain.
		 */
		TEXT("text/plain"), //$NON-NLS-1$
		TEXT_PLAIN("text/plain"), //$NON-NLS-1$
		FORM_URLENCODED("application/x-www-form-urlencoded"), //$NON-NLS-1$
		/**
		 * fromString skips UNKNOWN, so a header reading "unknown" gives null.
		 */
		UNKNOWN("unknown"); //$NON-NLS-1$

		private final String type;

		MediaType(String type) {
			this.type = type;
		}

		/**
		 * Returns the media type a header value names, ignoring parameters and case, or null.
		 */
		public static MediaType fromString(String value) {
			if (value == null) {
				return null;
			}
			// "Application/JSON; charset=UTF-8" gives JSON: only the text before the first
			// semicolon is compared, without case.
			String mime = value.split(";")[0].trim(); //$NON-NLS-1$
			for (MediaType mType : values()) {
				if (mType != UNKNOWN && mType.type.equalsIgnoreCase(mime)) {
					return mType;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return type;
		}
	}

	/**
	 * The character sets the server writes.
	 */
	public enum CharsetEncoding {
		UTF8("UTF-8"), //$NON-NLS-1$
		ISO8859("ISO-8859-1"), //$NON-NLS-1$
		ANY("*"); //$NON-NLS-1$

		private final String name;

		CharsetEncoding(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * @return the charset of the encoding; UTF-8 for any
		 */
		public Charset toCharset() {
			// ANY names no charset of its own, so it falls back to UTF-8.
			return this == ANY ? StandardCharsets.UTF_8 : Charset.forName(name);
		}
	}

	/**
	 * @return the URL without its trailing slashes
	 */
	public static String trimTrailingSlash(String url) {
		String trimmed = url;
		while (trimmed.endsWith("/")) { //$NON-NLS-1$
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		return trimmed;
	}

	/**
	 * Splits a header value such as "a/b;q=0.5, c/d" into its comma separated members.
	 */
	public static List<String> splitHashRuleHeader(String header) {
		List<String> values = new ArrayList<String>();
		if (header == null) {
			return values;
		}
		// Empty members are dropped, so "a, ,b" gives [a, b]; parameters stay with their member.
		for (String value : header.split(",")) { //$NON-NLS-1$
			value = value.trim();
			if (value.length() > 0) {
				values.add(value);
			}
		}
		return values;
	}

	public static String contentTypeHeader(String mimeType, String charset) {
		// ("text/html", "UTF-8") gives "text/html; charset=UTF-8".
		return mimeType + "; charset=" + charset; //$NON-NLS-1$
	}

	public static Writer createWriter(OutputStream out, CharsetEncoding charset) throws UnsupportedEncodingException {
		// Null and ANY both write UTF-8.
		String name = (charset == null || charset == CharsetEncoding.ANY) ? CharsetEncoding.UTF8.toString() : charset.toString();
		return new OutputStreamWriter(out, name);
	}

	/**
	 * Whether the request comes from Internet Explorer 8 or later (MSIE 8 and above, or Trident).
	 */
	public static boolean isIE8OrAbove(javax.servlet.http.HttpServletRequest request) {
		String agent = request.getHeader("User-Agent"); //$NON-NLS-1$
		if (agent == null) {
			return false;
		}
		java.util.regex.Matcher msie = java.util.regex.Pattern.compile("MSIE (\\d+)").matcher(agent); //$NON-NLS-1$
		// "MSIE 10.0" gives true and "MSIE 7.0" false; Trident counts only when no MSIE version
		// appears.
		return msie.find() ? Integer.parseInt(msie.group(1)) >= 8 : agent.contains("Trident/"); //$NON-NLS-1$
	}
}
