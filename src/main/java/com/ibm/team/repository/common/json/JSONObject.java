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
	 * Reads a JSON object: objects become JSONObjects, arrays JSONArrays, whole numbers Longs and
	 * other numbers Doubles.
	 *
	 * @throws IOException if the text cannot be read or is not a JSON object
	 */
	public static JSONObject parse(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) > 0;) {
			text.append(buffer, 0, n);
		}
		Parser parser = new Parser(text.toString());
		Object value = parser.value();
		parser.skipSpace();
		if (!(value instanceof JSONObject) || parser.pos != parser.text.length()) {
			throw new IOException("The text is not a JSON object"); //$NON-NLS-1$
		}
		return (JSONObject) value;
	}

	private static class Parser {
		final String text;
		int pos;

		Parser(String text) {
			this.text = text;
		}

		void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		char next() throws IOException {
			skipSpace();
			if (pos >= text.length()) {
				throw new IOException("Unexpected end of JSON text"); //$NON-NLS-1$
			}
			return text.charAt(pos);
		}

		void expect(char c) throws IOException {
			if (next() != c) {
				throw new IOException("Expected '" + c + "' at " + pos); //$NON-NLS-1$ //$NON-NLS-2$
			}
			pos++;
		}

		Object value() throws IOException {
			char c = next();
			if (c == '{') {
				pos++;
				JSONObject object = new JSONObject();
				if (next() == '}') {
					pos++;
					return object;
				}
				do {
					String name = string();
					expect(':');
					object.put(name, value());
				} while (comma());
				expect('}');
				return object;
			}
			if (c == '[') {
				pos++;
				JSONArray array = new JSONArray();
				if (next() == ']') {
					pos++;
					return array;
				}
				do {
					array.add(value());
				} while (comma());
				expect(']');
				return array;
			}
			if (c == '"') {
				return string();
			}
			for (String word : new String[] { "true", "false", "null" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (text.startsWith(word, pos)) {
					pos += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word); //$NON-NLS-1$
				}
			}
			int start = pos;
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) { //$NON-NLS-1$
				pos++;
			}
			String number = text.substring(start, pos);
			try {
				return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				throw new IOException("Unexpected JSON text at " + start); //$NON-NLS-1$
			}
		}

		boolean comma() throws IOException {
			if (next() == ',') {
				pos++;
				return true;
			}
			return false;
		}

		String string() throws IOException {
			expect('"');
			StringBuilder result = new StringBuilder();
			while (true) {
				if (pos >= text.length()) {
					throw new IOException("Unterminated JSON string"); //$NON-NLS-1$
				}
				char c = text.charAt(pos++);
				if (c == '"') {
					return result.toString();
				}
				if (c == '\\' && pos < text.length()) {
					char e = text.charAt(pos++);
					switch (e) {
					case 'b': result.append('\b'); break;
					case 'f': result.append('\f'); break;
					case 'n': result.append('\n'); break;
					case 'r': result.append('\r'); break;
					case 't': result.append('\t'); break;
					case 'u':
						result.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					default: result.append(e);
					}
				} else {
					result.append(c);
				}
			}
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

	private static boolean separate(Writer writer, boolean first, boolean format, int depth) throws IOException {
		if (!first) {
			writer.write(',');
		}
		indent(writer, format, depth);
		return false;
	}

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
