package com.ibm.team.repository.common.json;

import java.io.IOException;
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
	 * The array as JSON text.
	 */
	@Override
	public String toString() {
		return JSONObject.toJSON(this);
	}

	public void serialize(Writer writer, boolean format) throws IOException {
		JSONObject.write(writer, this, format, 0);
		writer.flush();
	}
}
