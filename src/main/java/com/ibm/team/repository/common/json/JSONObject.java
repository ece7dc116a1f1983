/*
 * Reads JSON text into insertion-ordered maps, JSONArray lists, strings, Long or Double numbers,
 * booleans and null, and writes such values back as JSON. parseValue reads the whole reader into
 * one string, and a recursive-descent Parser walks it with a single shared position. After the top
 * value, only white space may remain. write recurses on the value's type, and separate, close and
 * indent add the commas and, when formatting, a newline and one tab per depth. JSONArray parses
 * and prints through these same static methods.
 */
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: its members keep the order they were put in.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads a JSON object: its numbers as Long when they are integers, else as Double.
	 * 
	 * @throws IOException if the text is not a JSON object
	 */
	public static JSONObject parse(Reader reader) throws IOException {
		Object value = parseValue(reader);
		if (!(value instanceof JSONObject)) {
			throw new IOException("Not a JSON object"); //$NON-NLS-1$
		}
		return (JSONObject) value;
	}

	/**
	 * Reads one JSON value, the whole text.
	 * 
	 * @throws IOException if the text is not one JSON value
	 */
	static Object parseValue(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) > 0;) {
			text.append(buffer, 0, n);
		}
		Parser parser = new Parser(text.toString());
		Object value = parser.value();
		// Text after the value fails; "{} x" fails at 3. Empty text gets through value() to
		// Double.valueOf("") and fails as "Unexpected text at 0".
		if (parser.peek() != -1) {
			throw new IOException("Not a JSON value at " + parser.pos); //$NON-NLS-1$
		}
		return value;
	}

	private static final class Parser {

		private final String text;
		/**
		 * The index of the next unread character. Each reading method leaves it just past what it
		 * consumed, so calls must follow the text's order.
		 */
		int pos;

		Parser(String text) {
			this.text = text;
		}

		/** The next character after white space, or -1 at the end. */
		int peek() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
			return pos < text.length() ? text.charAt(pos) : -1;
		}

		private void expect(char c) throws IOException {
			if (peek() != c) {
				throw new IOException("Expected " + c + " at " + pos); //$NON-NLS-1$ //$NON-NLS-2$
			}
			pos++;
		}

		Object value() throws IOException {
			int c = peek();
			if (c == '{') {
				pos++;
				JSONObject object = new JSONObject();
				// Handles "{}" here, because the loop below demands a name before each member.
				if (peek() == '}') {
					pos++;
					return object;
				}
				do {
					if (peek() != '"') {
						throw new IOException("Expected a name at " + pos); //$NON-NLS-1$
					}
					String name = string();
					expect(':');
					// A duplicate name replaces the earlier value. The LinkedHashMap keeps the
					// member at its first position.
					object.put(name, value());
				} while (next('}'));
				return object;
			}
			if (c == '[') {
				pos++;
				JSONArray array = new JSONArray();
				if (peek() == ']') {
					pos++;
					return array;
				}
				do {
					array.add(value());
				} while (next(']'));
				return array;
			}
			if (c == '"') {
				return string();
			}
			// Matched as a prefix. For "nullx", null is read and the leftover x fails later in
			// next or at the top level.
			for (String word : new String[] { "true", "false", "null" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (text.startsWith(word, pos)) {
					pos += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word); //$NON-NLS-1$
				}
			}
			int start = pos;
			// Takes any run of these characters and leaves the checking to Long and Double. "-12"
			// becomes Long -12, while "1e5" becomes Double 100000.0. "99999999999999999999"
			// matches the integer pattern, but Long.valueOf overflows, so it fails.
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) { //$NON-NLS-1$
				pos++;
			}
			String number = text.substring(start, pos);
			try {
				return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				throw new IOException("Unexpected text at " + start); //$NON-NLS-1$
			}
		}

		/** Reads a comma, or the end character; true after a comma. */
		private boolean next(char end) throws IOException {
			// Advances even at the end of text (-1), which is why the message reports pos - 1.
			int c = peek();
			pos++;
			if (c == ',') {
				return true;
			}
			if (c != end) {
				throw new IOException("Expected , or " + end + " at " + (pos - 1)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return false;
		}

		private String string() throws IOException {
			StringBuilder result = new StringBuilder();
			// Skips the opening quote, which the caller has already seen.
			pos++;
			while (pos < text.length()) {
				char c = text.charAt(pos++);
				if (c == '"') {
					return result.toString();
				}
				// A backslash as the last character is kept as is, and the loop then ends in
				// "Unterminated string".
				if (c == '\\' && pos < text.length()) {
					char e = text.charAt(pos++);
					switch (e) {
					case 'n': result.append('\n'); break;
					case 'r': result.append('\r'); break;
					case 't': result.append('\t'); break;
					case 'b': result.append('\b'); break;
					case 'f': result.append('\f'); break;
					case 'u':
						if (pos + 4 > text.length()) {
							throw new IOException("Bad escape at " + pos); //$NON-NLS-1$
						}
						try {
							result.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						} catch (NumberFormatException x) {
							throw new IOException("Bad escape at " + pos); //$NON-NLS-1$
						}
						pos += 4;
						break;
					// Other escapes keep the escaped character itself, so \" gives ", \\ gives \
					// and \/ gives /.
					default: result.append(e);
					}
				} else {
					result.append(c);
				}
			}
			throw new IOException("Unterminated string"); //$NON-NLS-1$
		}
	}

	public void serialize(Writer writer) throws IOException {
		serialize(writer, false);
	}

	public void serialize(Writer writer, boolean format) throws IOException {
		write(writer, this, format, 0);
		writer.flush();
	}

	/**
	 * The object as JSON text.
	 */
	@Override
	public String toString() {
		return toJSON(this);
	}

	static String toJSON(Object value) {
		StringWriter writer = new StringWriter();
		try {
			write(writer, value, false, 0);
		} catch (IOException e) {
			throw new IllegalStateException(e); // a StringWriter does not throw
		}
		return writer.toString();
	}

	/**
	 * Map is tested before Iterable. Any other object is written as a JSON string of its
	 * toString(), and keys go through String.valueOf, so a null key becomes "null".
	 */
	static void write(Writer writer, Object value, boolean format, int depth) throws IOException {
		if (value == null) {
			writer.write("null"); //$NON-NLS-1$
		} else if (value instanceof Map) {
			writer.write('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				first = separate(writer, first, format, depth + 1);
				writeString(writer, String.valueOf(entry.getKey()));
				writer.write(format ? ": " : ":"); //$NON-NLS-1$ //$NON-NLS-2$
				write(writer, entry.getValue(), format, depth + 1);
			}
			close(writer, first, format, depth, '}');
		} else if (value instanceof Iterable) {
			writer.write('[');
			boolean first = true;
			for (Object element : (Iterable<?>) value) {
				first = separate(writer, first, format, depth + 1);
				write(writer, element, format, depth + 1);
			}
			close(writer, first, format, depth, ']');
		} else if (value instanceof Boolean || value instanceof Number) {
			writer.write(value.toString());
		} else {
			writeString(writer, value.toString());
		}
	}

	/**
	 * Puts a comma before every entry but the first, then the optional newline and indent. With
	 * format on, {"a":1} at depth 0 becomes "{\n\t\"a\": 1\n}".
	 */
	private static boolean separate(Writer writer, boolean first, boolean format, int depth) throws IOException {
		if (!first) {
			writer.write(',');
		}
		indent(writer, format, depth);
		return false;
	}

	/**
	 * empty is the caller's first flag, still true when there were no entries. An empty container
	 * is therefore written as {} or [] with no line break.
	 */
	private static void close(Writer writer, boolean empty, boolean format, int depth, char end) throws IOException {
		if (!empty) {
			indent(writer, format, depth);
		}
		writer.write(end);
	}

	private static void indent(Writer writer, boolean format, int depth) throws IOException {
		if (format) {
			writer.write('\n');
			for (int i = 0; i < depth; i++) {
				writer.write('\t');
			}
		}
	}

	private static void writeString(Writer writer, String text) throws IOException {
		writer.write('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '"': writer.write("\\\""); break; //$NON-NLS-1$
			case '\\': writer.write("\\\\"); break; //$NON-NLS-1$
			case '\n': writer.write("\\n"); break; //$NON-NLS-1$
			case '\r': writer.write("\\r"); break; //$NON-NLS-1$
			case '\t': writer.write("\\t"); break; //$NON-NLS-1$
			case '\b': writer.write("\\b"); break; //$NON-NLS-1$
			case '\f': writer.write("\\f"); break; //$NON-NLS-1$
			default:
				if (c < 0x20) {
					writer.write(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
				} else {
					writer.write(c);
				}
			}
		}
		writer.write('"');
	}
}
