package com.ibm.team.lpa.app.services;

import com.ibm.team.lpa.automation.TaskStatus;
import com.ibm.team.lpa.common.services.AbstractLpaResource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * taskStatus/&lt;id&gt;: the state of a running task (running, done, failed), the messages of its
 * steps and its result; as JSON with returnStatusDTO=true, else as text, a line each.
 */
public class TaskStatusService extends AbstractLpaResource {

	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException {
		// The id is the text after the first slash, so "taskStatus/42" gives "42"; with no slash
		// the whole path is the id.
		TaskStatus status = TaskStatus.get(relativeUri.substring(relativeUri.indexOf('/') + 1));
		try {
			if (status == null) {
				// An unknown id answers 404 with the requested path as the message.
				response.sendError(HttpServletResponse.SC_NOT_FOUND, relativeUri);
				return;
			}
			// Only "true", in any case, selects JSON; a missing parameter gives text.
			if (Boolean.parseBoolean(request.getParameter("returnStatusDTO"))) { //$NON-NLS-1$
				JSONObject json = new JSONObject();
				json.put("state", status.getState()); //$NON-NLS-1$
				JSONArray messages = new JSONArray();
				messages.addAll(status.getMessages());
				json.put("messages", messages); //$NON-NLS-1$
				json.put("result", result(status)); //$NON-NLS-1$
				writeJsonResponse(response, json);
			} else {
				response.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
				StringBuilder text = new StringBuilder(status.getState()).append('\n');
				for (String message : status.getMessages())
					text.append(message).append('\n');
				// A null result adds no line, so the text ends after the last message.
				if (status.getResult() != null)
					text.append(status.getResult()).append('\n');
				response.getOutputStream().write(text.toString().getBytes("UTF-8")); //$NON-NLS-1$
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/** The result, as JSON when it is a JSON object. */
	private static Object result(TaskStatus status) {
		String result = status.getResult();
		// Only text that starts with a brace is tried as JSON; text that fails to parse is
		// returned as it is.
		if (result != null && result.startsWith("{")) { //$NON-NLS-1$
			try {
				return JSONObject.parse(new StringReader(result));
			} catch (IOException e) {
				// text
			}
		}
		return result;
	}
}
