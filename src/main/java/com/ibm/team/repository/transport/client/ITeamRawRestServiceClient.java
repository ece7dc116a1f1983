package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP calls to a repository, in the session of its login.
 */
public interface ITeamRawRestServiceClient {

	/**
	 * @param uri an absolute URI of the repository
	 */
	IRawRestClientConnection getConnection(URI uri) throws TeamRepositoryException;

	interface IRawRestClientConnection {

		Response doGet() throws TeamRepositoryException;

		/**
		 * Posts the parameters as a form.
		 */
		Response doPost(List<NameValuePair> parameters) throws TeamRepositoryException;

		interface Response {

			/**
			 * The HTTP status, for example 200 or 403.
			 */
			int getStatusCode();

			/**
			 * The body of the response.
			 */
			InputStream getResponseStream();
		}
	}
}
