package com.ibm.team.reports.service.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.IReportDescriptorHandle;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.File;

/**
 * The report service's part the reports' data sources use. Settings: reports.maximum.record.count
 * (the most rows a query may read), reports.large.record.count (rows from which a query is logged
 * as large), reports.long.running.time and reports.maximum.running.time (seconds), and
 * reports.temp.folder (relative to the data directory).
 */
public class InternalReportService extends AbstractService implements IInternalReportService {

	/**
	 * The variable of the report's project area, in a parameter value.
	 */
	public static final String CURRENT_PROJECT_AREA = "{Current Project Area}"; //$NON-NLS-1$

	/**
	 * The variable of the user who runs the report, in a parameter value.
	 */
	public static final String CURRENT_USER = "{Current User}"; //$NON-NLS-1$

	public int getMaximumRecordCount() {
		// The settings are the ones named in the class comment.
		return getIntegerConfigProperty("reports.maximum.record.count"); //$NON-NLS-1$
	}

	public int getLargeRecordCount() {
		return getIntegerConfigProperty("reports.large.record.count"); //$NON-NLS-1$
	}

	public int getLongRunningTime() {
		return getIntegerConfigProperty("reports.long.running.time"); //$NON-NLS-1$
	}

	public int getMaximumRunningTime() {
		return getIntegerConfigProperty("reports.maximum.running.time"); //$NON-NLS-1$
	}

	public void logLargeRecordCountWarning(IProjectAreaHandle projectArea, IReportDescriptorHandle reportDescriptor, String query, int recordCount) {
		// The query text is logged whole.
		getLog().warn("A report query reads more than " + recordCount + " rows (project area " + id(projectArea) + ", report " + id(reportDescriptor) + "): " + query); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public void logLongRunningTimeWarning(IProjectAreaHandle projectArea, IReportDescriptorHandle reportDescriptor, String query, int runningTime) {
		getLog().warn("A report query ran " + runningTime + " seconds (project area " + id(projectArea) + ", report " + id(reportDescriptor) + "): " + query); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static String id(IItemHandle handle) {
		// A null handle shows as "null" in the message.
		return handle == null ? null : handle.getItemId().getUuidValue();
	}

	public String getTempFolder() {
		File folder = new File(getStringConfigProperty("reports.temp.folder")); //$NON-NLS-1$
		// A relative setting is taken from the data directory, so "reports/temp" ends up under it.
		if (!folder.isAbsolute()) {
			folder = new File(RepositoryServiceProperties.getDataDirectory(), folder.getPath());
		}
		// Creates the folder and its parents when missing; an existing folder is left as it is.
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	public IInternalReportStorageService getStorageService() {
		return getService(IInternalReportStorageService.class);
	}

	/**
	 * {Current Project Area} stands for the report's project area's id, {Current User} for the
	 * id of the contributor who runs the report.
	 */
	public String[] resolveVariable(IProjectAreaHandle projectArea, int flags, String value) {
		// The variables match ignoring case, so {current user} works too.
		if (CURRENT_PROJECT_AREA.equalsIgnoreCase(value)) {
			// Without a project area the variable still counts as one but stands for no values.
			// The result is an empty array, not null.
			return projectArea == null ? new String[0] : new String[] { projectArea.getItemId().getUuidValue() };
		}
		if (CURRENT_USER.equalsIgnoreCase(value)) {
			TeamServiceContext context = TeamServiceContext.getCurrent();
			// Outside a service context, or without a contributor, there are also no values.
			UUID contributor = context == null ? null : context.getContributorUUID();
			return contributor == null ? new String[0] : new String[] { contributor.getUuidValue() };
		}
		// Null tells the caller the value is no variable and is used as it is.
		return null;
	}
}
