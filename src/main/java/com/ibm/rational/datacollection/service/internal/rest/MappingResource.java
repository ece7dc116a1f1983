/*
 * Lets clients read and replace the map groups in use. Both verbs answer with the sorted names
 * from MapGroupStorage; a POST first parses its body through the service's loadMapping.
 */
package com.ibm.rational.datacollection.service.internal.rest;

import com.hp.hpl.jena.shared.JenaException;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.internal.AbstractDataCollectionService;
import com.ibm.rational.datacollection.service.internal.DataCollectionRestService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;

import java.io.IOException;
import java.io.StringReader;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /mappings: GET lists the names of the map groups in use; POST takes a mapping (Turtle,
 * N-Triples or RDF/XML by its content type), which replaces them, and lists the new ones.
 */
public class MappingResource extends AbstractResource {

	private final DataCollectionRestService service;

	public MappingResource(DataCollectionRestService service) {
		this.service = service;
	}

	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response,
			AbstractDataCollectionService context) throws TeamRepositoryException {
		writeJsonResponse(response, getMapGroupNames());
	}

	@Override
	public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response,
			AbstractDataCollectionService context) throws TeamRepositoryException, GeneralException {
		try {
			// The body is read as UTF-8 whatever charset the request names. The request URL
			// becomes the base for relative URIs in the RDF, and the content type picks the
			// syntax: for example, text/turtle gives TURTLE and a missing type gives RDF/XML.
			String mapping = getRequestData(request, "UTF-8"); //$NON-NLS-1$
			service.loadMapping(new StringReader(mapping), request.getRequestURL().toString(),
					DataCollectionRestService.getLanguage(request.getContentType()));
		} catch (IOException e) {
			// A failed read of the body becomes a TeamRepositoryException, which the router logs
			// and answers with 500.
			throw new TeamRepositoryException(e);
		} catch (JenaException e) {
			// A syntax error in the RDF becomes a ServiceException, which is a GeneralException,
			// so the client gets 400.
			throw new ServiceException(e);
		}
		writeJsonResponse(response, getMapGroupNames());
	}

	private static JSONArray getMapGroupNames() {
		JSONArray names = new JSONArray();
		// The TreeSet copies the key set and orders the names alphabetically.
		names.addAll(new TreeSet<String>(MapGroupStorage.getMapGroupMap().keySet()));
		return names;
	}
}
