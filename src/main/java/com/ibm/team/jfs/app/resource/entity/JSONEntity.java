package com.ibm.team.jfs.app.resource.entity;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.openjena.riot.out.RDFJSONWriter;

/**
 * A response body in JSON: a Jena model as RDF/JSON, or a JSON object.
 */
public class JSONEntity {

	private final Model model;

	private final JSONObject json;

	/**
	 * The factories set exactly one of the two; write uses the model whenever it is set.
	 */
	private JSONEntity(Model model, JSONObject json) {
		this.model = model;
		this.json = json;
	}

	public static JSONEntity createJSONEntity(Model model) {
		return new JSONEntity(model, null);
	}

	public static JSONEntity createJSONEntity(JSONObject json) {
		return new JSONEntity(null, json);
	}

	public String getContentType() {
		return "application/json;charset=UTF-8"; //$NON-NLS-1$
	}

	public void write(OutputStream out) throws IOException {
		if (model != null) {
			// through a buffer, since the writer flushes, which would commit the response's headers
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			RDFJSONWriter.write(bytes, model.getGraph());
			bytes.writeTo(out);
		} else {
			// Flushed but not closed: the caller owns out and closes it.
			Writer writer = new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$
			json.serialize(writer);
			writer.flush();
		}
	}
}
