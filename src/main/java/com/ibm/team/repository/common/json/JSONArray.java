package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A JSON array.
 */
public class JSONArray extends ArrayList {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
		super();
	}

	public JSONArray(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Reads a JSON array: its numbers as Long when they are integers, else as Double.
	 * 
	 * @throws IOException if the text is not a JSON array
	 */
	public static JSONArray parse(Reader reader) throws IOException {
		// The whole reader is read; anything but white space after the array fails.
		Object value = JSONObject.parseValue(reader);
		if (!(value instanceof JSONArray)) {
			throw new IOException("Not a JSON array"); //$NON-NLS-1$
		}
		return (JSONArray) value;
	}

	/**
	 * The array as JSON text.
	 */
	@Override
	public String toString() {
		return JSONObject.toJSON(this);
	}

	public void serialize(Writer writer, boolean format) throws IOException {
		JSONObject.write(writer, this, format, 0);
		// Flushed so buffered output reaches its target; the writer is left open.
		writer.flush();
	}
}
