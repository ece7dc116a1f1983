/*
 * Collects pairs of a new process item and its previous state. When the advisable operation runs,
 * it saves each pair's new item, in insertion order, through the process service's save of one
 * item. Each result is recorded, so getSavedItems returns them in that same order. Subclasses
 * supply the operation id and process area. The getters expose the pairs and the repository root.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Saves the items added to it, in the order they were added, through the process service's own
 * save of one item.
 */
abstract class AbstractProcessItemSaveOperation extends AdvisableOperation implements IProcessItemSaveOperation {

	private final ProcessService fProcessService;
	private final IRepositoryRoot fRepositoryRoot;
	/**
	 * Each entry is a two-element array: index 0 holds the new item and index 1 the previous item,
	 * as given to addItem.
	 */
	private final List<IProcessItem[]> fItems = new ArrayList<IProcessItem[]>();
	private final List<IProcessItem> fSavedItems = new ArrayList<IProcessItem>();

	protected AbstractProcessItemSaveOperation(String id, IProcessArea area, ProcessService processService, IRepositoryRoot repositoryRoot) {
		super(id, area);
		fProcessService = processService;
		fRepositoryRoot = repositoryRoot;
	}

	public void addItem(IProcessItem newItem, IProcessItem previousItem) {
		fItems.add(new IProcessItem[] { newItem, previousItem });
	}

	public List<IProcessItem[]> getItems() {
		return fItems;
	}

	public IRepositoryRoot getRepositoryRoot() {
		return fRepositoryRoot;
	}

	/**
	 * Only index 0 of each pair is saved. A save that throws ends the loop, leaving the earlier
	 * results in fSavedItems and the later items unsaved.
	 */
	public void run(IOperationReport report, IProgressMonitor monitor) throws TeamRepositoryException {
		for (IProcessItem[] pair : fItems) {
			fSavedItems.add(fProcessService.doSaveProcessItem(pair[0], false));
		}
	}

	/**
	 * Returns a new array each call, so changing it does not touch the recorded list.
	 */
	public IProcessItem[] getSavedItems() {
		return fSavedItems.toArray(new IProcessItem[fSavedItems.size()]);
	}
}
