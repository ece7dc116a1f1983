package com.ibm.team.process.internal.common.enterprise;

import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessItem;

import java.util.Map;

/**
 * What provides a process to project areas: a project area, or the cache item of a remote
 * provider's process.
 */
public interface IProcessProvider extends IProcessItem {

	/**
	 * The process data: slot name to content.
	 */
	Map getProcessData();

	/**
	 * Iteration types come as handles; fetch the items to read more than their ids.
	 */
	IIterationTypeHandle[] getIterationTypes();
}
