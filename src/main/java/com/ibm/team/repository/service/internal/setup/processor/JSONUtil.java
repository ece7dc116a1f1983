package com.ibm.team.repository.service.internal.setup.processor;

import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class JSONUtil {

	private JSONUtil() {
	}

	/**
	 * Reads a JSON object (UTF-8) and answers the value at the path of member names.
	 * 
	 * @throws IllegalArgumentException if a member of the path is missing or no object
	 */
	public static Object getJSONValue(InputStream stream, String[] path) throws IOException {
		// The reader is not closed here, so the caller keeps ownership of the stream.
		Object value = JSONObject.parse(new InputStreamReader(stream, StandardCharsets.UTF_8));
		// An empty path answers the whole parsed value. A member holding null is found, but the
		// path cannot step through it.
		for (String name : path) {
			if (!(value instanceof JSONObject) || !((JSONObject) value).containsKey(name)) {
				throw new IllegalArgumentException("No JSON value at " + name); //$NON-NLS-1$
			}
			value = ((JSONObject) value).get(name);
		}
		return value;
	}
}
