/*
 * Fetches the list of friend servers from the configured friends endpoint and records each
 * friend's root-services URI in the task output, keyed by the input's own root-services URI.
 * runTask builds the request URI through getUri, sends a GET as the application through the
 * authenticating client service, and passes a 200 reply, parsed as UTF-8 JSON, to handleResponse;
 * any other status goes to handleError. Input and output objects are built from the shared
 * execution context, so what handleResponse writes there is what later tasks in the same context
 * read.
 */
package com.ibm.team.lpa.app.tasks;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.lpa.app.tasks.io.GetFriendsTaskInput;
import com.ibm.team.lpa.app.tasks.io.GetFriendsTaskOutput;
import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.automation.TaskException;
import com.ibm.team.lpa.common.tasks.AbstractTask;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;
import com.ibm.team.lpa.common.util.LPAServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IResponseProcessor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Automation task that queries all friends
 */
public class GetFriendsTask extends AbstractTask {
	
	/**
	 * Key read from each entry of the reply's values array; its string value is turned into a URI
	 * and added to the output set.
	 */
	private final static String ROOT_SERVICES_URL = "rootServicesURL"; //$NON-NLS-1$

	@Override
	public void runTask(final IExecutionContext context) throws TaskException {
		try {
			final LPAServiceContext ctx = LPAServiceContext.getCurrent();
			IAuthenticatingClientService authenticatingClientService = ctx.getAuthenticatingClientService();
			final URI uri = getUri(context);
			final HttpUriRequest req = createGetRequest(uri.toString());
			// The callback parses the body with JSONObject.parse, so the reply must be JSON.
			req.setHeader("Accept", "text/json"); //$NON-NLS-1$ //$NON-NLS-2$
			addPreventCSRFHeader(req);
			// Host, port and scheme come from the same URI as the request, so the request always
			// goes to the server named in the configured friends URI.
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			// The reply is only handled inside this callback; runTask itself returns nothing and
			// reports failure only by throwing.
			authenticatingClientService.sendAsApplication(host, req, new IResponseProcessor() {
				public void processResponse(HttpResponse response) throws IOException, TeamRepositoryException {
					int sc = response.getStatusLine().getStatusCode();
					try {
						if (sc != HttpStatus.SC_OK) {
		        			handleError(req, response, context);
		        		} else {
		        			handleResponse(JSONObject.parse(new InputStreamReader(response.getEntity().getContent(),
		        					"UTF-8")), context); //$NON-NLS-1$
		        		}
					} catch (TaskException e) {
						// processResponse may only throw IOException or TeamRepositoryException,
						// so a TaskException from handling is wrapped here and wrapped again as a
						// TaskException by the outer catch.
						throw new TeamRepositoryException(e);
					}
				}
			});
		} catch (Exception e) {
			// Any failure, including the wrapped callback failure, leaves runTask as a
			// TaskException.
			throw new TaskException(e);
		}
	}

	/**
	 * Creates and returns the URI used to query the friends, including internal ones.
	 * 
	 * @throws TaskException - Thrown if the query string cannot be encoded. 
	 * 
	 */
	protected URI getUri(IExecutionContext context) throws TaskException {
		
		try{
			GetFriendsTaskInput input = new GetFriendsTaskInput(context);
			// Encoding true gives the same text, so the configured friends URI gets
			// ?includeInternal=true appended.
			String queryString = "?includeInternal="+URLEncoder.encode(Boolean.TRUE.toString(), "UTF-8");
			return URI.create(input.getGetFriendsUri().toString() + queryString);
		}
		catch (UnsupportedEncodingException e){
			// UTF-8 is a charset every Java runtime must support, so this branch is not reached in
			// practice.
			throw new TaskException(e);
		}		
	}


	protected void handleResponse(JSONObject response, IExecutionContext context) {
		GetFriendsTaskInput input = new GetFriendsTaskInput(context);
		GetFriendsTaskOutput output = new GetFriendsTaskOutput(context);
		
		// The map is created once and stored back into the output, so runs for different input
		// root-services URIs add entries to one map instead of replacing it.
		Map<URI, Set<URI>> map = output.getFriendsRootservice();
		if (map == null) {
			map = new HashMap<URI, Set<URI>>();
			output.setFriendsRootservice(map);
		}
		
		// The set for this server is reused too, so URIs collect across runs and duplicates
		// collapse: two friends listing the same root-services URI leave one entry.
		Set<URI> friendsRootservice = map.get(input.getRootServicesUri());
		if (friendsRootservice == null) {
			friendsRootservice = new HashSet<URI>();
			map.put(input.getRootServicesUri(), friendsRootservice);
		}
		
		// The reply must contain soapenv:Body, then response, then returnValue; only the values
		// array is treated as optional.
		JSONObject body = (JSONObject)response.get("soapenv:Body");
		JSONObject responseObj = (JSONObject)body.get("response");
		JSONObject returnValue = (JSONObject)responseObj.get("returnValue");
        JSONArray values = (JSONArray)returnValue.get("values");
        // Without a values array the set stays empty but remains registered in the map under the
        // input URI.
        if (values != null) {
	        for (int i = 0; i < values.size(); i++) {
	        	JSONObject friend = (JSONObject)values.get(i);
	        	String rootServicesUri = (String)friend.get(ROOT_SERVICES_URL);
	        	friendsRootservice.add(URI.create(rootServicesUri));
	        }
        }
	}

	@Override
	protected AbstractTaskIO getTaskInput(IExecutionContext context) {
		return new GetFriendsTaskInput(context);
	}

	@Override
	protected AbstractTaskIO getTaskOutput(IExecutionContext context) {
		return null;
	}

}
