package com.ibm.team.lpa.common.services;

import com.ibm.team.jfs.app.resource.entity.JSONEntity;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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

	private static void notAllowed(HttpServletResponse response) {
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	protected void writeEntityResponse(HttpServletResponse response, JSONEntity entity) throws IOException {
		response.setContentType(entity.getContentType());
		entity.write(response.getOutputStream());
	}

	protected void writeJsonResponse(HttpServletResponse response, JSONObject json) throws IOException {
		writeEntityResponse(response, JSONEntity.createJSONEntity(json));
	}
}
