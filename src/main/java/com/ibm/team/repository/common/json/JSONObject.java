package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: its members keep the order they were put in.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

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
