package com.ibm.team.reports.common;

import com.ibm.team.repository.common.IManagedItemHandle;

/**
 * A handle to a report descriptor item of the reports model.
 */
public interface IReportDescriptorHandle extends IManagedItemHandle {
}
