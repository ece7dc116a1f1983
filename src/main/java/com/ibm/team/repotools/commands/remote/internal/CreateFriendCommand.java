/*
 * Links two repositories as friends through a two-stage sequence of REST calls. execute first acts
 * as the source admin: it validates the friend with a throwaway key, fetches the OAuth
 * request-consumer URL for the destination's rootservices, generates a consumer secret, obtains a
 * provisional consumer key and registers the friend with that key and secret. It then flips
 * currentStage and logs in again, so the stage-dependent getters return the destination URL and
 * credentials. As the destination admin it accepts the provisional registration and sets the
 * consumer attributes. Every call must answer HTTP 200, and each kind of failure maps to its own
 * return code.
 */
package com.ibm.team.repotools.commands.remote.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.internal.setup.processor.JSONUtil;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient.IRawRestClientConnection.Response;
import com.ibm.team.repotools.commands.remote.internal.nls.Messages;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class CreateFriendCommand extends AbstractFriendCommand {
	
	/**
	 * Which side of the link the command is working on; getRepositoryURI, getAdminUserId and
	 * getAdminPassword answer from this value.
	 */
	enum Stage  {SOURCE_CREATE_FRIEND, DESTINATION_APPROVE};
	/**
	 * Starts on the source side; execute moves it to DESTINATION_APPROVE once newFriend succeeds,
	 * and nothing moves it back.
	 */
	private Stage currentStage = Stage.SOURCE_CREATE_FRIEND;
	
	private static final String SRC_REPOSITORY_URL_PARAMETER = "srcRepositoryURL";
	private static final String SRC_ADMIN_USER_ID_PARAMETER = "srcAdminUserId";
	private static final String SRC_ADMIN_PASSWORD_PARAMETER = "srcAdminPassword";
	private static final String DEST_REPOSITORY_URL_PARAMETER = "destRepositoryURL";
	private static final String DEST_ADMIN_USER_ID_PARAMETER = "destAdminUserId";
	private static final String DEST_ADMIN_PASSWORD_PARAMETER = "destAdminPassword";
	private static final String FUNCTIONAL_USER_ID_PARAMETER = "functionalUserId";
	
	private static final String TEST_NEW_FRIEND_SVC_URL = "/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/testNewFriend";
	private static final String NEW_FRIEND_SVC_URL = "/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/newFriend";
	private static final String FRIENDS_OAUTH_INFO_SVC_URL = "/service/com.ibm.team.repository.service.internal.discovery.IFriendsAdminRestService/friendsOAuthInfo?url=";
	private static final String REQUEST_REMOTE_PROVISIONAL_KEY_SVC_URL = "/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/requestRemoteProvisionalKey";
	private static final String ACCEPT_PROVISIONAL_REGISTERATION_SVC_URL = "/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/acceptProvisionalRegistration";
	private static final String SET_CONSUMER_ATTRIBUTES_SVC_URL = "/service/com.ibm.team.repository.service.internal.oauth.IOAuthRestService/setConsumerAttributes";
	
	private static final String ROOT_SERVICES_URL = "/rootservices";
	
	private static final String NULL_FUNCTIONAL_USER_ID = "<none>";
	
	/**
	 * Value that testNewFriend's result must carry under "code" for creation to go on; any other
	 * value, including a missing code, stops with RC_TEST_NEW_FRIEND_FAILURE.
	 */
	private static final String OK_CODE = "OK";
	
	/**
	 * Exit codes of execute; besides these, 0 means success, 1 a failed admin check on either side
	 * and 5 an HttpStatusCodeAssertionFailed.
	 */
	public static final int RC_INVALID_RESPONSE_FORMAT = 2;
	public static final int RC_TEST_NEW_FRIEND_FAILURE = 3;
	public static final int RC_GET_OAUTH_REQUEST_CONSUMER_FAILURE = 4;
	public static final int RC_REQUEST_CONSUMER_FAILURE = 6;
	
	@Override
	protected String getJazzPermissionsRequiredErrorMessage(String userId, String repositoryURL) {
		final String message = NLS.bind(Messages.getString("ListFriendsCommand.NotAnAdminUser"), userId, repositoryURL);
		return message;
	}
	
	protected int execute() throws Exception {
		try {
			String oauthConsumerKey = null;
			
			// Checked as the source admin, since currentStage is still SOURCE_CREATE_FRIEND at
			// this point.
			boolean isAdmin = assertJazzAdminsPermission();
			if( ! isAdmin) { return 1; }
			
			logInfo(NLS.bind(Messages.getString("CreateFriendCommand.InfoStartCreatingFriend"), getSRCRepositoryURL(), getDestRepositoryURL()));
			logNewLine();
			
			JSONObject testResult = null;
			// Dry run with the fixed TEST_KEY and TEST_SECRET values before any real credentials
			// exist; a non-OK code logs the server's own message.
			testResult = testNewFriend();
			if( ! OK_CODE.equals(testResult.get("code"))) {
				logError(testResult.get("message"));
				return RC_TEST_NEW_FRIEND_FAILURE;
			}
		
			String oauthRequestConsumerUrl = getOAuthRequestConsumer();
			if( oauthRequestConsumerUrl == null || oauthRequestConsumerUrl.isEmpty()) {
				logError(NLS.bind(Messages.getString("CreateFriendCommand.ErrorFetchingRequestConsumer"), getDestRepositoryURL()));
				return RC_GET_OAUTH_REQUEST_CONSUMER_FAILURE;
			}
	
			// The secret is produced locally and sent twice, first to requestRemoteProvisionalKey
			// and then to newFriend, so both calls pair the same secret with the returned key.
			final String oauthConsumerSecret = UUID.generate().getUuidValue();
			
			oauthConsumerKey = requestRemoteProvisionalKey(oauthRequestConsumerUrl, oauthConsumerSecret);
			if( oauthConsumerKey == null || oauthConsumerKey.isEmpty()) {
				logError(NLS.bind(Messages.getString("CreateFriendCommand.ErrorRequestingConsumerKey"), getDestRepositoryURL()));
				return RC_REQUEST_CONSUMER_FAILURE;
			}
			
			// Registers the friend with the provisional key and the secret; nothing in the reply
			// is read beyond the 200 check.
			newFriend(oauthConsumerKey, oauthConsumerSecret);
			
			// Log in again, this time against the destination repository
			resetTeamRepository();
			// Set before the admin check below, so that check and the later calls get the
			// destination URL, user id and password from the stage getters.
			currentStage = Stage.DESTINATION_APPROVE;
			
			isAdmin = assertJazzAdminsPermission();
			if( ! isAdmin) { return 1; }
			
			// Both destination calls need the key obtained during the source stage, which is why
			// they cannot run any earlier.
			acceptProvisionalRegistration(oauthConsumerKey);
			
			setConsumerAttributes(oauthConsumerKey);
		} catch (HttpStatusCodeAssertionFailed ex) {
			logError(ex.getMessage(), ex);
			return 5;
		} catch (IllegalArgumentException ex) {
			logError(Messages.getString("CreateFriendCommand.unexpectedResponseFormat"), ex);
			return RC_INVALID_RESPONSE_FORMAT;
		} finally {
			// Runs on every exit path, early returns and propagated exceptions included, whichever
			// stage is current at the time.
			doLogout();
		}
		// Reached only when every step above completed without returning early.
		logInfo(Messages.getString("CreateFriendCommand.InfoFinishCreatingFriend"));
		return 0;
	}
	
	private String getDestRepositoryURL() {
		return getParameter(DEST_REPOSITORY_URL_PARAMETER);
	}
	
	private String getSRCRepositoryURL() {
		return getParameter(SRC_REPOSITORY_URL_PARAMETER);
	}

	private String getFunctionalUserId() {
		final String funcitonalUserId = getParameter(FUNCTIONAL_USER_ID_PARAMETER);
		// An omitted functionalUserId (null) is taken like "<none>": the destination admin.
		return funcitonalUserId == null || NULL_FUNCTIONAL_USER_ID.equals(funcitonalUserId) ? getParameter(DEST_ADMIN_USER_ID_PARAMETER) : funcitonalUserId;
	}
	
	protected String getRepositoryURI() {
		switch(currentStage){
		case  SOURCE_CREATE_FRIEND:
			return getSRCRepositoryURL();
		case DESTINATION_APPROVE:
			return getDestRepositoryURL();
		}
		// Java needs a return after a switch over an enum even when every constant has a case;
		// with the two current stages this line is not reached.
		return null;
	}


	protected String getAdminPassword() {
		switch(currentStage){
		case  SOURCE_CREATE_FRIEND:
			return getParameter(SRC_ADMIN_PASSWORD_PARAMETER);
		case DESTINATION_APPROVE:
			return getParameter(DEST_ADMIN_PASSWORD_PARAMETER);
		}
		return null;
	}


	protected String getAdminUserId() {
		switch(currentStage){
		case  SOURCE_CREATE_FRIEND:
			return getParameter(SRC_ADMIN_USER_ID_PARAMETER);
		case DESTINATION_APPROVE:
			return getParameter(DEST_ADMIN_USER_ID_PARAMETER);
		}
		return null;
	}

	@Override
	protected void collectRequiredParameterNames(List<String> names) {
		names.add(SRC_REPOSITORY_URL_PARAMETER);
		names.add(SRC_ADMIN_USER_ID_PARAMETER);
		names.add(SRC_ADMIN_PASSWORD_PARAMETER);
		names.add(DEST_REPOSITORY_URL_PARAMETER);
		names.add(DEST_ADMIN_USER_ID_PARAMETER);
		names.add(DEST_ADMIN_PASSWORD_PARAMETER);
	}
	
	/**
	 * Posts the destination title and rootservices URL with TEST_KEY and TEST_SECRET, and returns
	 * the JSON object found under soapenv:Body, response, returnValue, value; execute reads its
	 * code and message.
	 */
	private JSONObject testNewFriend() throws TeamRepositoryException, URISyntaxException, UnsupportedEncodingException, IOException, HttpStatusCodeAssertionFailed {
		final List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("title", getDestRepositoryURL()));
		parms.add(new BasicNameValuePair("rootServices", getDestRepositoryURL() + ROOT_SERVICES_URL));
		parms.add(new BasicNameValuePair("oauthConsumerKey", "TEST_KEY"));
		parms.add(new BasicNameValuePair("oauthConsumerSecret", "TEST_SECRET"));
		
		final Response response = post(TEST_NEW_FRIEND_SVC_URL, parms);
		assertResponse(response, HttpStatus.SC_OK);
		
		final JSONObject result = (JSONObject)JSONUtil.getJSONValue(response.getResponseStream(), new String[]{"soapenv:Body", "response", "returnValue", "value"});
		return result;
	}
	
	/**
	 * Sends the same title and rootservices fields as testNewFriend but with the real key and
	 * secret; only the 200 status is checked.
	 */
	private void newFriend(String oauthConsumerKey, String oauthConsumerSecret) throws TeamRepositoryException, URISyntaxException, HttpStatusCodeAssertionFailed {
		final List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("title", getDestRepositoryURL()));
		parms.add(new BasicNameValuePair("rootServices", getDestRepositoryURL() + ROOT_SERVICES_URL));
		parms.add(new BasicNameValuePair("oauthConsumerKey", oauthConsumerKey));
		parms.add(new BasicNameValuePair("oauthConsumerSecret", oauthConsumerSecret));
		
		final Response response = post(NEW_FRIEND_SVC_URL, parms);
		assertResponse(response, HttpStatus.SC_OK);
	}


	/**
	 * Uses the destination rootservices URL as the url query value; URLEncoder turns ':' into %3A
	 * and '/' into %2F so the whole URL stays a single parameter, and the string under the same
	 * SOAP path is returned as the request-consumer URL.
	 */
	private String getOAuthRequestConsumer() throws TeamRepositoryException, URISyntaxException, UnsupportedEncodingException, IOException, HttpStatusCodeAssertionFailed {
		final Response response = get(FRIENDS_OAUTH_INFO_SVC_URL + URLEncoder.encode(getDestRepositoryURL() + ROOT_SERVICES_URL, "UTF-8"));
		assertResponse(response, HttpStatus.SC_OK);
		
		@SuppressWarnings("cast")
		final String result = (String)JSONUtil.getJSONValue(response.getResponseStream(), new String[]{"soapenv:Body", "response", "returnValue", "value"});
		return result;
	}
	
	/**
	 * Sends the generated secret, trusted=true and the request-consumer URL, and returns the "key"
	 * member of the returned object; execute treats a null or empty key as failure and stops with
	 * RC_REQUEST_CONSUMER_FAILURE.
	 */
	private String requestRemoteProvisionalKey(String oauthRequestConsumerUrl, String oauthConsumerSecret) throws TeamRepositoryException, URISyntaxException, UnsupportedEncodingException, IOException, HttpStatusCodeAssertionFailed {
		final List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("title", getDestRepositoryURL()));
		parms.add(new BasicNameValuePair("rootServices", getDestRepositoryURL() + ROOT_SERVICES_URL));
		parms.add(new BasicNameValuePair("consumerSecret", oauthConsumerSecret));
		parms.add(new BasicNameValuePair("trusted", "true"));
		parms.add(new BasicNameValuePair("url", oauthRequestConsumerUrl));
		
		final Response response = post(REQUEST_REMOTE_PROVISIONAL_KEY_SVC_URL, parms);
		assertResponse(response, HttpStatus.SC_OK);
		
		final JSONObject result = (JSONObject)JSONUtil.getJSONValue(response.getResponseStream(), new String[]{"soapenv:Body", "response", "returnValue", "value"});
		return (String)result.get("key");
	}
	
	/**
	 * Runs in the destination stage and accepts the provisional registration for the key, marking
	 * it as trusted.
	 */
	private void acceptProvisionalRegistration(String oauthConsumerKey) throws TeamRepositoryException, URISyntaxException, HttpStatusCodeAssertionFailed {
		final List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("consumerKey", oauthConsumerKey));
		parms.add(new BasicNameValuePair("trusted", "true"));
		parms.add(new BasicNameValuePair("accept", "true"));
		
		final Response response = post(ACCEPT_PROVISIONAL_REGISTERATION_SVC_URL, parms);
		assertResponse(response, HttpStatus.SC_OK);
	}
	
	/**
	 * Marks the consumer as trusted and binds it to the functional user id, which falls back to
	 * the destination admin id.
	 */
	private void setConsumerAttributes(String oauthConsumerKey) throws TeamRepositoryException, URISyntaxException, HttpStatusCodeAssertionFailed {
		final List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("consumerKey", oauthConsumerKey));
		parms.add(new BasicNameValuePair("trusted", "true"));
		parms.add(new BasicNameValuePair("userId", getFunctionalUserId()));
		
		final Response response = post(SET_CONSUMER_ATTRIBUTES_SVC_URL, parms);
		assertResponse(response, HttpStatus.SC_OK);
	}
}
