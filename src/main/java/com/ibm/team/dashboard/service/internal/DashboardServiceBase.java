/*
 * Serves raw HTTP requests for dashboard services: each public perform_* entry point passes its
 * method to service(), which runs initialize() once per instance under the instance lock and then
 * dispatches to the matching do* handler. Every do* default answers 501, so subclasses override
 * only the methods they support. A JfsHttpException thrown by a handler is written back through
 * HttpUtil.sendResponse. Any other exception is logged and answered with 500 and a plain-text
 * stack trace. The helper methods build the server's front-side, root-services and storage-area
 * URLs from the public repository URL, and create an OAuth-signed JfsClient for the authenticated
 * user.
 */
package com.ibm.team.dashboard.service.internal;

import com.ibm.team.dashboard.service.internal.exception.OAuthRequiredException;
import com.ibm.team.dashboard.service.internal.jfs.HttpUtil;
import com.ibm.team.dashboard.service.internal.jfs.JfsClient;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.HttpForbiddenException;
import com.ibm.team.jfs.app.http.HttpNotImplementedException;
import com.ibm.team.jfs.app.http.HttpUnauthorizedException;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import net.oauth.OAuthException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.xml.sax.SAXException;

public class DashboardServiceBase extends TeamRawService {

	private static final String PATH_ROOT_SERVICES = "/rootservices";

	/**
	 * Built from getClass(), so log entries are filed under the concrete subclass rather than this
	 * base class.
	 */
	protected final Log LOG = LogFactory.getLog(getClass());

	/**
	 * Read and written only inside synchronized(this) in service(). It is set only after
	 * initialize() returns normally, so an initialize() that throws is tried again on the next
	 * request.
	 */
	private boolean initialized = false;

	/**
	 * Sets only the 501 status and writes no body; the other default handlers below do the same.
	 */
	protected void doDelete(String uri, HttpServletRequest request, HttpServletResponse response)
			throws HttpException, IOException, NoSuchAlgorithmException,
			OAuthException, OAuthRequiredException,
			ParserConfigurationException, SAXException,
			TeamRepositoryException, TransformerException,
			URISyntaxException, XMLStreamException {
		response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	protected void doHead(String uri, HttpServletRequest request, HttpServletResponse response)
			throws HttpException, IllegalStateException, IOException,
			NoSuchAlgorithmException, OAuthException,
			ParserConfigurationException, SAXException, TeamRepositoryException,
			TransformerException, URISyntaxException, XMLStreamException {
		response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	protected void doGet(String uri, HttpServletRequest request, HttpServletResponse response)
			throws HttpException, IllegalStateException, IOException,
			NoSuchAlgorithmException, OAuthException,
			ParserConfigurationException, SAXException, TeamRepositoryException,
			TransformerException, URISyntaxException, XMLStreamException {
		response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	protected void doPost(String uri, HttpServletRequest request, HttpServletResponse response)
			throws HttpException, IllegalStateException, IOException,
			NoSuchAlgorithmException, OAuthException,
			ParserConfigurationException, SAXException, TeamRepositoryException,
			TransformerException, URISyntaxException, XMLStreamException {
		response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	protected void doPut(String uri, HttpServletRequest request, HttpServletResponse response)
			throws HttpException, IllegalStateException, IOException,
			NoSuchAlgorithmException, OAuthException,
			ParserConfigurationException, SAXException, TeamRepositoryException,
			TransformerException, URISyntaxException, XMLStreamException {
		response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
	}

	/**
	 * The application id is the OAuth consumer key issued to this application for the current
	 * user, looked up through getJfsOAuthConsumerProperties.
	 */
	protected String getDashboardApplicationId()
			throws HttpUnauthorizedException, OAuthException,
			TeamRepositoryException {
		return getJfsOAuthConsumerProperties(getAuthenticatedUserId()).consumerKey;
	}

	protected String getAuthenticatedUserId() throws TeamRepositoryException {
		final IContributorHandle contributorHandle = getAuthenticatedContributor();
		final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// The handle only identifies the contributor, so the full item is fetched to read its user
		// id.
		final IContributor contributor = (IContributor) itemService.fetchItem(contributorHandle, null);
		return contributor.getUserId();
	}
	
	protected String getAuthenticatedUserUrl() throws TeamRepositoryException {
		IContributorService contributorService = (IContributorService) getService(IContributorService.class);
		return contributorService.getURIForContributor(getAuthenticatedContributor());
	}

	protected IJPIMappingService getJPIMappingService() {
		return (IJPIMappingService) getService(IJPIMappingService.class);
	}

	protected RootServicesUtil getJtsRootServices() {
		// The root-services URL is rebuilt and looked up through RootServicesUtil.instance on
		// every call; the storage-area getters below go through this too.
		String jfsRootServicesUrl = getJtsFrontsideUrl() + PATH_ROOT_SERVICES;
		return RootServicesUtil.instance(jfsRootServicesUrl);
	}

	/**
	 * Return the URL to join with the specified resource name.
	 * <em>Be sure to remove the trailing slash from the public repository URL.</em>
	 * 
	 * @return URL of the Jazz Team Server.
	 */
	protected String getJtsFrontsideUrl() {
		String publicRepositoryURL = getPublicRepositoryURL();
		return publicRepositoryURL.substring(0, publicRepositoryURL.length() - 1);
	}

	protected String[] getStorageAreaUrls() {
		// The main area comes first and the no-history area second.
		return new String[] { getStorageAreaMainUrl(), getStorageAreaNoHistoryUrl() };
	}

	protected String getStorageAreaMainUrl() {
		// With a storage service URL of S this gives "S/com.ibm.team.dashboard"; the no-history
		// variant below appends ".nohistory" to that name.
		return getJtsRootServices().getStorageService() + '/' + "com.ibm.team.dashboard";
	}

	protected String getStorageAreaNoHistoryUrl() {
		return getJtsRootServices().getStorageService() + '/' + "com.ibm.team.dashboard.nohistory";
	}

	
	/**
	 * Override this method to perform class specific initialization.
	 */
	protected void initialize() throws HttpException, IllegalStateException,
			IOException, NoSuchAlgorithmException, OAuthException,
			OAuthRequiredException, ParserConfigurationException, SAXException,
			TeamRepositoryException, URISyntaxException, TransformerException {
		
	}
	
	protected JfsClient newJfsClient() throws OAuthException,
			IOException, TeamRepositoryException, URISyntaxException {
		// The order matters: the user id selects the consumer key and secret, the key and user id
		// select the access token, and the token is paired with the consumer secret. Each call
		// builds a new client and repeats all three lookups.
		String userId = getAuthenticatedUserId();
		OAuthConsumerProperties consumerProps = getJfsOAuthConsumerProperties(userId);
		OAuthAccessToken accessToken = getJfsOAuthAccessToken(consumerProps, userId);
		return new JfsClient(accessToken, consumerProps, getJtsRootServices(), getJtsFrontsideUrl());
	}
	
	public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Each perform_* method is a thin entry point. service() catches every exception it can,
		// so the IOException is declared but is not raised by service() itself.
		service(uri, HttpConstants.HttpMethod.DELETE, request, response);
	}

	public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		service(uri, HttpConstants.HttpMethod.HEAD, request, response);
	}

	public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		service(uri, HttpConstants.HttpMethod.GET, request, response);
	}

	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		service(uri, HttpConstants.HttpMethod.POST, request, response);
	}

	public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		service(uri, HttpConstants.HttpMethod.PUT, request, response);
	}

	private void service(String uri, HttpConstants.HttpMethod method, HttpServletRequest request, HttpServletResponse response) {

		// The full request dump is built only when debug logging is enabled.
		if (LOG.isDebugEnabled()) {
			LOG.debug('\n' + HttpUtil.toString(request));
		}

		try {

			// Holding the lock for the whole of initialize() makes concurrent first requests wait,
			// so initialize() is not run twice at once. The check runs on every request, so every
			// request takes this lock briefly.
			synchronized(this) {
				if (!initialized) {
					initialize();
					initialized = true;
				}
			}
			
			try {
				switch (method) {
				case GET:
					doGet(uri, request, response); break;
				case HEAD:
					doHead(uri, request, response); break;
				case POST:
					doPost(uri, request, response); break;
				case PUT:
					doPut(uri, request, response); break;
				case DELETE:
					doDelete(uri, request, response); break;
				// Any HttpMethod constant without its own case ends up here.
				default:
					String msg = method.toString() + " method not supported";
					throw new HttpNotImplementedException(msg);
				}
			} catch (JfsHttpException e) {
				// Turns the exception's HTTP status into the response.
				HttpUtil.sendResponse(e, response);
			}
		} catch (HttpForbiddenException e) {
			// Handles an HttpForbiddenException that reaches this outer block, such as one thrown
			// by initialize(), and sends it like the other HTTP exceptions. Any IO failure while
			// sending is ignored.
			try {
				HttpUtil.sendResponse(e, response);
			} catch (IOException e1) {
				/*
				 * If there's an IO error now, there's not much we can do about it.
				 */
			}
		} catch (Exception e) {
			// The log entry and the stack trace written to the client both cover the same
			// exception.
			LOG.error("Error handling "+request.getMethod()+" on "+request.getRequestURI(), e);
			try {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); 
				response.setContentType("text/plain");
				PrintWriter writer = response.getWriter();
				e.printStackTrace(writer);
				writer.flush();
				// Flushing commits the 500 response right away.
				response.flushBuffer();
			} catch (IOException e1) {
				/*
				 * If there's an IO error now, there's not much we can do about it.
				 */
			}
		}
	}

	private OAuthAccessToken getJfsOAuthAccessToken(OAuthConsumerProperties consumerProps, String userId)
			throws OAuthException, IOException, URISyntaxException {

		// The token is looked up by consumer key and user id, and is paired below with the
		// consumer secret rather than a token secret.
		IOAuthImplicitKeyService oauthImplicitKeyService = (IOAuthImplicitKeyService) getService(IOAuthImplicitKeyService.class);
		String token = oauthImplicitKeyService.getAccessToken(consumerProps.consumerKey, userId);
		return new OAuthAccessToken(token, consumerProps.consumerSecret);
	}

	private OAuthConsumerProperties getJfsOAuthConsumerProperties(String userId)
			throws HttpUnauthorizedException, OAuthException {

		/*
		 * The CSRF check is turned off while calling the implicit OAuth key service from this
		 * service, and the previous setting is restored afterwards.
		 */
		IOAuthImplicitKeyService oauthImplicitKeyService = (IOAuthImplicitKeyService) getService(IOAuthImplicitKeyService.class);
		// Turns the CSRF flag off and keeps the previous value. The finally block restores it even
		// if getKeyAndSecret throws, so the change does not leak into the rest of the request.
		Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false); 
		try {
			// The consumer key and secret are issued per user under the fixed application name
			// "com.ibm.team.dashboard".
			IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = oauthImplicitKeyService.getKeyAndSecret("com.ibm.team.dashboard", userId);
			return new OAuthConsumerProperties(keyAndSecret.key, keyAndSecret.secret);
		} finally {
			SecurityHelper.setCouldBeSCRFAttack(oldValue);
		}
	}

}
