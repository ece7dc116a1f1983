/*
 * Checks, before a sample is built, that the application it needs answers. It sends a GET to the
 * input's base URL with /rootservices appended and passes only on status 200. Any other status, or
 * an I/O failure, throws a localised message built from the application's title, version, base URL
 * and identifier, in that order.
 */
package com.ibm.team.lpa.app.tasks;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.lpa.app.internal.nls.Messages;
import com.ibm.team.lpa.app.tasks.io.SampleValidationTaskInput;
import com.ibm.team.lpa.app.templates.internal.xml.TemplateContext;
import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.automation.TaskException;
import com.ibm.team.lpa.common.tasks.AbstractTask;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.eclipse.osgi.util.NLS;

/**
 * Checks that the application a sample needs answers at its base URL.
 */
public class SampleValidationTask extends AbstractTask {

	/**
	 * A single client shared by all instances of the task.
	 */
	private static final JazzHttpClient CLIENT = new JazzHttpClient();

	private final TemplateContext templateContext;

	public SampleValidationTask(TemplateContext templateContext) {
		this.templateContext = templateContext;
	}

	@Override
	public void runTask(IExecutionContext context) throws TaskException {
		SampleValidationTaskInput input = new SampleValidationTaskInput(context);
		// The base URL is used as given, so a base ending in a slash produces a double slash
		// before rootservices.
		String url = input.getApplicationBaseUrl() + "/rootservices"; //$NON-NLS-1$
		int status;
		try {
			HttpResponse response = CLIENT.execute(createGetRequest(url));
			status = response.getStatusLine().getStatusCode();
			// Consumes the response body so the shared client can release the connection for
			// reuse.
			EntityUtils.consume(response.getEntity());
		} catch (IOException e) {
			// -1 is never an HTTP status, so an I/O failure takes the same not-OK branch as a bad
			// answer.
			status = -1;
		}
		if (status != HttpStatus.SC_OK)
			throw new TaskException(NLS.bind(Messages.getClientString("SampleValidationTask.NO_APPLICATION", templateContext.getLocales()), //$NON-NLS-1$
					new Object[] { input.getApplicationTitle(), input.getApplicationVersion(), input.getApplicationBaseUrl(), input.getApplicationIdentifier() }));
	}

	@Override
	protected AbstractTaskIO getTaskInput(IExecutionContext context) {
		return new SampleValidationTaskInput(context);
	}

	@Override
	protected AbstractTaskIO getTaskOutput(IExecutionContext context) {
		return null;
	}
}
