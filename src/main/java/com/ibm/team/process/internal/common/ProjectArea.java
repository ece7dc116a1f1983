package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;

import java.util.Map;

/**
 * The model of a project area: the root of a team area hierarchy, with its process definition,
 * timelines and links.
 */
public interface ProjectArea extends ProcessArea, IProjectArea, IProcessProvider {

	/**
	 * Flags kept by key, such as that of a delta consumer of its process provider.
	 */
	Map getBooleanExtensions();
}
