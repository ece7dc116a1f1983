/*
 * Validates an application named in a template in two stages. First it loads the application's
 * root services document, failing with a no-answer message if that read throws. It then looks in
 * the document for the friends service. When that service exists, it runs GetFriendsTask in the
 * same execution context, feeding it through GetFriendsTaskInput and reading GetFriendsTaskOutput.
 * It passes only if the friends found for this root services URI include this server's own root
 * services URL.
 */
package com.ibm.team.lpa.app.tasks;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.lpa.app.internal.nls.Messages;
import com.ibm.team.lpa.app.tasks.io.GetFriendsTaskInput;
import com.ibm.team.lpa.app.tasks.io.GetFriendsTaskOutput;
import com.ibm.team.lpa.app.tasks.io.ValidationTaskInput;
import com.ibm.team.lpa.app.templates.internal.xml.TemplateContext;
import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.automation.TaskException;
import com.ibm.team.lpa.common.LpaConfiguration;
import com.ibm.team.lpa.common.tasks.AbstractTask;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;

import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * Checks an application a template names: its root services answer, and this server is among
 * the friends it lists (read with GetFriendsTask, as this application, which it must be a friend
 * of).
 */
public class ValidationTask extends AbstractTask {

	/**
	 * Namespace under which the friends service is looked up in the root services document.
	 */
	private static final String JFS_NAMESPACE = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$

	private final TemplateContext templateContext;

	public ValidationTask(TemplateContext templateContext) {
		this.templateContext = templateContext;
	}

	@Override
	public void runTask(IExecutionContext context) throws TaskException {
		URI rootServices = new ValidationTaskInput(context).getRootServicesUri();
		RootServicesUtil application;
		try {
			application = RootServicesUtil.instance(rootServices.toString());
		} catch (UncheckedIOException e) {
			// The message carries the root services URI and the message of the underlying cause.
			throw new TaskException(NLS.bind(Messages.getClientString("ValidationTask.NO_ANSWER", templateContext.getLocales()), rootServices, e.getCause().getMessage())); //$NON-NLS-1$
		}
		String self = LpaConfiguration.getJfsRootServicesUtil().getUrl();
		String friends = application.getService(JFS_NAMESPACE, "friends"); //$NON-NLS-1$
		if (friends != null) {
			// The input must be written into the shared context before the run, because
			// GetFriendsTask reads its input from that context.
			GetFriendsTaskInput input = new GetFriendsTaskInput(context);
			input.setGetFriendsUri(URI.create(friends));
			input.setRootServicesUri(rootServices);
			new GetFriendsTask().run(context);
			// Read back from the same context after the run. The map is keyed by the root services
			// URI set above.
			Map<URI, Set<URI>> found = new GetFriendsTaskOutput(context).getFriendsRootservice();
			// Matching uses URI equality, so this server's URL must equal the listed friend
			// exactly. For example, a difference of one trailing slash fails the check.
			if (found != null && found.get(rootServices) != null && found.get(rootServices).contains(URI.create(self)))
				return;
		}
		// Reached when no friends service is listed, or when this server is not among the friends
		// found.
		throw new TaskException(NLS.bind(Messages.getClientString("ValidationTask.NOT_A_FRIEND", templateContext.getLocales()), rootServices, self)); //$NON-NLS-1$
	}

	@Override
	protected AbstractTaskIO getTaskInput(IExecutionContext context) {
		return new ValidationTaskInput(context);
	}

	@Override
	protected AbstractTaskIO getTaskOutput(IExecutionContext context) {
		return null;
	}
}
