/*
 * Checks, as one template step, that the input's user holds a licence. It looks up the contributor
 * by user id, asks the licence admin service for that contributor's assigned licences, and passes
 * when at least one comes back. Any exception while asking is logged as a warning and then treated
 * as no licence. Both cases therefore throw the same localised message naming the user.
 */
package com.ibm.team.lpa.app.tasks;

import com.ibm.team.lpa.app.internal.nls.Messages;
import com.ibm.team.lpa.app.tasks.io.LicenseValidationTaskInput;
import com.ibm.team.lpa.app.templates.internal.xml.TemplateContext;
import com.ibm.team.lpa.automation.IExecutionContext;
import com.ibm.team.lpa.automation.TaskException;
import com.ibm.team.lpa.common.services.internal.LpaResourceService;
import com.ibm.team.lpa.common.tasks.AbstractTask;
import com.ibm.team.lpa.common.tasks.AbstractTaskIO;
import com.ibm.team.lpa.common.util.LoggingConcerns;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.service.IContributorService;

import org.eclipse.osgi.util.NLS;

/**
 * Asks the licence service whether the user holds a licence; fails when not, or when it cannot
 * be asked.
 */
public class LicenseValidationTask extends AbstractTask {

	/**
	 * Supplies the locales used to look up the failure message.
	 */
	private final TemplateContext templateContext;

	public LicenseValidationTask(TemplateContext templateContext) {
		this.templateContext = templateContext;
	}

	@Override
	public void runTask(IExecutionContext context) throws TaskException {
		String userId = new LicenseValidationTaskInput(context).getUserId();
		try {
			LpaResourceService services = LpaResourceService.getInstance();
			String[] licenses = services.getService(ILicenseAdminService.class).getAssignedLicenses(
					services.getService(IContributorService.class).fetchContributorByUserId(userId));
			// An empty array means no licence. A null array would throw here and be logged like
			// any other failure.
			if (licenses.length > 0)
				return;
		} catch (Exception e) {
			LoggingConcerns.TEMPLATES.warn(e.getMessage(), e);
		}
		throw new TaskException(NLS.bind(Messages.getClientString("LicenseValidationTask.NO_LICENSE", templateContext.getLocales()), userId)); //$NON-NLS-1$
	}

	@Override
	protected AbstractTaskIO getTaskInput(IExecutionContext context) {
		return new LicenseValidationTaskInput(context);
	}

	@Override
	protected AbstractTaskIO getTaskOutput(IExecutionContext context) {
		// There is no output: the task either passes or throws.
		return null;
	}
}
