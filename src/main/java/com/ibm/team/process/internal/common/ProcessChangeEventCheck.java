package com.ibm.team.process.internal.common;

import com.ibm.team.repository.common.model.Auditable;

import java.sql.Timestamp;
import java.util.Date;

/**
 * The model of when the change events of process items were last checked.
 */
public interface ProcessChangeEventCheck extends Auditable, ProcessChangeEventCheckHandle {

	/**
	 * Returns a Timestamp, while the setter accepts any Date; the model attribute is an EDATE.
	 */
	Timestamp getNextCheckTime();

	void setNextCheckTime(Date value);
}
