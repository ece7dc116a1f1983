/*
 * Fetches a project-areas feed over HTTP as this application and parses it into ProjectAreas. The
 * request goes through the authenticating client of the current LPAServiceContext, so a context
 * must be set on the thread. Any answer other than 200, and any parse failure, becomes an
 * IOException that names the URL.
 */
package com.ibm.team.lpa.common.clients;

import com.ibm.team.lpa.common.util.LPAServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.oauth.IClientResponse;

import java.io.IOException;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Reads a friend's project-areas feed, signed as this application.
 */
public class ProjectAreaClient {

	public ProjectAreas getProjectAreas(String projectAreasUrl) throws IOException, TeamRepositoryException {
		URI uri = URI.create(projectAreasUrl);
		HttpGet get = new HttpGet(projectAreasUrl);
		get.setHeader("Accept", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$
		// The target host is taken from the URL; getPort() is -1 when the URL names no port.
		IClientResponse answer = LPAServiceContext.getCurrent().getAuthenticatingClientService()
				.sendAsApplicationWithResponse(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), get);
		try {
			HttpResponse response = answer.getResponse();
			if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new IOException(projectAreasUrl + ": " + (response == null ? answer.getProviderStatus() : response.getStatusLine())); //$NON-NLS-1$
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// External entities and external DTDs are not loaded, so parsing reads only the body
			// of the answer.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			// The whole document is parsed here, before the finally block closes the answer.
			return new ProjectAreas(factory.newDocumentBuilder().parse(response.getEntity().getContent()));
		} catch (IOException e) {
			// Rethrown as is, so the status error above is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new IOException(projectAreasUrl + ": " + e.getMessage(), e); //$NON-NLS-1$
		} finally {
			answer.close();
		}
	}
}
