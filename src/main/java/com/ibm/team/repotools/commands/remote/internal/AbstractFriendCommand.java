package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection.Response;
import com.ibm.team.repotools.commands.AbstractCommand;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.eclipse.osgi.util.NLS;

/**
 * A command that calls a repository's REST services, logged in to {@link #getRepositoryURI()}
 * as {@link #getAdminUserId()} with {@link #getAdminPassword()}.
 */
public abstract class AbstractFriendCommand extends AbstractCommand {

	/** A call only members of JazzAdmins may make. */
	private static final String JAZZ_ADMINS_CALL = "/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/friends"; //$NON-NLS-1$

	/**
	 * Logged in on first use by getTeamRepository and kept until doLogout.
	 */
	private ITeamRepository teamRepository;

	protected abstract String getRepositoryURI();

	protected abstract String getAdminUserId();

	protected abstract String getAdminPassword();

	protected abstract String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL);

	/**
	 * @return the repository of {@link #getRepositoryURI()}, logged in
	 */
	protected ITeamRepository getTeamRepository() throws TeamRepositoryException {
		if (teamRepository == null) {
			// Stored only after login returns, so a failed login leaves nothing cached and the
			// next call tries again.
			ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getTeamRepository(getRepositoryURI());
			repository.login(getAdminUserId(), getAdminPassword());
			teamRepository = repository;
		}
		return teamRepository;
	}

	/**
	 * Logs out, so the next call logs in to the repository the getters name then.
	 */
	protected void resetTeamRepository() {
		doLogout();
	}

	protected void doLogout() {
		if (teamRepository != null) {
			teamRepository.logout();
			teamRepository = null;
		}
	}

	/**
	 * @param path the path under the repository URI, with its query
	 */
	protected Response get(String path) throws TeamRepositoryException, URISyntaxException {
		ITeamRepository repository = getTeamRepository();
		// The path is joined to the repository URI as text; a character not allowed in a URI
		// throws URISyntaxException.
		return repository.getRawRestServiceClient().getConnection(new URI(repository.getRepositoryURI() + path)).doGet();
	}

	protected Response post(String path, List<NameValuePair> parameters) throws TeamRepositoryException, URISyntaxException {
		ITeamRepository repository = getTeamRepository();
		return repository.getRawRestServiceClient().getConnection(new URI(repository.getRepositoryURI() + path)).doPost(parameters);
	}

	protected void assertResponse(Response response, int expectedStatus) throws HttpStatusCodeAssertionFailed {
		if (response.getStatusCode() != expectedStatus) {
			// The message gets the actual status, the repository URI and the expected status, in
			// that order.
			throw new HttpStatusCodeAssertionFailed(NLS.bind(Messages.getString("AbstractFriendCommand.UnexpectedStatus"), //$NON-NLS-1$
					new Object[] { Integer.valueOf(response.getStatusCode()), getRepositoryURI(), Integer.valueOf(expectedStatus) }));
		}
	}

	/**
	 * Makes a call only members of JazzAdmins may make.
	 * 
	 * @return false, with {@link #getJazzPermissionsRequiredErrorMessage(String, String)} logged,
	 *         when the server refuses it (403)
	 */
	protected boolean assertJazzAdminsPermission() throws TeamRepositoryException, URISyntaxException, HttpStatusCodeAssertionFailed {
		Response response = get(JAZZ_ADMINS_CALL);
		// 403 means the user is not in JazzAdmins; any other status but 200 throws
		// HttpStatusCodeAssertionFailed.
		if (response.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
			logError(getJazzPermissionsRequiredErrorMessage(getAdminUserId(), getRepositoryURI()));
			return false;
		}
		assertResponse(response, HttpStatus.SC_OK);
		return true;
	}
}
