/*
 * Base of every resource that LpaResourceService dispatches to by the first segment of the path.
 * Each verb answers 405 with no body until a subclass overrides it. The helpers write a JSON or
 * HTTP entity to the servlet response, or JSON wrapped for the Dojo iframe transport.
 */
package com.ibm.team.lpa.common.services;

import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;

/**
 * A lifecycle-project resource: the verbs it does not serve answer 405.
 */
public abstract class AbstractLpaResource {

	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {
		notAllowed(response);
	}

	public void put(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {
		notAllowed(response);
	}

	public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {
		notAllowed(response);
	}

	public void delete(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {
		notAllowed(response);
	}

	/**
	 * Sets only the status; nothing is written to the body.
	 */
	private static void notAllowed(HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	protected static void writeEntityResponse(HttpServletResponse response, JSONEntity entity) throws IOException {
		// The content type is set before the body is written, since it cannot change once the
		// output is committed.
		response.setContentType(entity.getContentType());
		entity.write(response.getOutputStream());
	}

	protected static void writeEntityResponse(HttpServletResponse response, HttpEntity entity) throws IOException {
		response.setContentType(entity.getContentType().getValue());
		entity.writeTo(response.getOutputStream());
	}

	/**
	 * Answers the JSON as the Dojo iframe transport reads it: in the textarea of an HTML page.
	 */
	protected void formatDojoIframeJsonResponse(HttpServletResponse response, JSONObject json) throws TeamRepositoryException {
		response.setContentType("text/html;charset=UTF-8"); //$NON-NLS-1$
		try {
			Writer writer = new OutputStreamWriter(response.getOutputStream(), "UTF-8"); //$NON-NLS-1$
			// & is escaped before <, so the &lt; that the second replace adds is not escaped
			// again; for example {"a":"<b>&"} becomes {"a":"&lt;b>&amp;"} inside the textarea.
			writer.write("<html><body><textarea>" + json.toString().replace("&", "&amp;").replace("<", "&lt;") + "</textarea></body></html>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			// Flushed, not closed, so the buffered text reaches the response stream while the
			// stream stays open.
			writer.flush();
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	protected void writeJsonResponse(HttpServletResponse response, JSONObject json) throws IOException {
		writeEntityResponse(response, JSONEntity.createJSONEntity(json));
	}
}
