/*
 * Declares the process calls other server services make. They get a process area's running process
 * and development line, and find an area by its URI. They run a process runnable inside a
 * transaction or outside one, and map between process item handles, resource URLs and public
 * process area URIs.
 */
package com.ibm.team.process.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The process service as other server services use it.
 */
public interface IProcessServerService {

	IServerProcess getServerProcess(IProcessArea processArea) throws TeamRepositoryException;

	IDevelopmentLine getDevelopmentLine(IProcessArea processArea) throws TeamRepositoryException;

	IProcessArea findProcessArea(String areaURI, String[] properties) throws TeamRepositoryException;

	/**
	 * execute and executeInTransaction take the same runnable and name; the second one's name
	 * marks the run as transactional.
	 */
	IOperationReport execute(ProcessRunnable runnable, String name) throws TeamRepositoryException;

	IOperationReport executeInTransaction(ProcessRunnable runnable, String name) throws TeamRepositoryException;

	IProjectArea[] findProjectAreasUsingProcessProvider(IProjectAreaHandle processProviderHandle) throws TeamRepositoryException;

	/**
	 * Turns a resource URL into a handle of the given item type;
	 * getResourceURLForProcessItemHandle maps the other way.
	 */
	IProcessItemHandle getProcessItemHandleForResourceURL(String resourceURL, IItemType itemType) throws TeamRepositoryException;

	String getResourceURLForProcessItemHandle(IProcessItemHandle processItemHandle) throws TeamRepositoryException;

	/**
	 * @return the public URI of the process area
	 */
	String getURIForProcessArea(com.ibm.team.process.common.IProcessAreaHandle processArea) throws TeamRepositoryException;
}
