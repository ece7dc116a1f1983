package com.ibm.team.lpa.common.tasks;

import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.automation.ITask;
import com.ibm.team.lpa.automation.TaskException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * A task that reads its inputs from, and writes its outputs to, the execution context.
 */
public abstract class AbstractTask implements ITask {

	/**
	 * Runs runTask directly; inputs and outputs travel through the execution context.
	 */
	public void run(IExecutionContext context) throws TaskException {
		runTask(context);
	}

	public abstract void runTask(IExecutionContext context) throws TaskException;

	protected abstract AbstractTaskIO getTaskInput(IExecutionContext context);

	protected abstract AbstractTaskIO getTaskOutput(IExecutionContext context);

	/**
	 * A plain GET; subclasses can override this to add headers.
	 */
	protected HttpUriRequest createGetRequest(String uri) {
		return new HttpGet(uri);
	}

	/**
	 * The header the servers ask of calls that change data, against cross-site request forgery.
	 */
	protected void addPreventCSRFHeader(HttpUriRequest request) {
		request.setHeader("X-Jazz-CSRF-Prevent", "1"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Fails the task with the request, the status and the body of the answer.
	 */
	protected void handleError(HttpUriRequest request, HttpResponse response, IExecutionContext context) throws TaskException {
		String body;
		try {
			// No entity gives an empty body, and an unreadable one gives its error message; the
			// body is read as UTF-8.
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			body = e.getMessage();
		}
		throw new TaskException(request.getMethod() + ' ' + request.getURI() + ": " + response.getStatusLine() + ' ' + body); //$NON-NLS-1$
	}
}
