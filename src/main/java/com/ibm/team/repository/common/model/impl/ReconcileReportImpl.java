/*
 * Plain holder for a reconcile: the base, outgoing, incoming and merged item states plus a kind.
 * They sit in ordinary fields, not the EMF store, so ModelObjectImpl's immutability does not reach
 * them and the factory builds this with new.
 */
package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.model.ReconcileKind;
import com.ibm.team.repository.common.model.ReconcileReport;

/**
 * A reconcile report; it is not stored, so it keeps its values in fields.
 */
public class ReconcileReportImpl implements ReconcileReport {

	/**
	 * All five fields start null, and every setter accepts any value, including null.
	 */
	private IItem base;
	private IItem outgoing;
	private IItem incoming;
	private IItem mergeResult;
	private ReconcileKind kind;

	public IItem getBase() {
		return base;
	}

	public void setBase(IItem value) {
		base = value;
	}

	public IItem getOutgoing() {
		return outgoing;
	}

	public void setOutgoing(IItem value) {
		outgoing = value;
	}

	public IItem getIncoming() {
		return incoming;
	}

	public void setIncoming(IItem value) {
		incoming = value;
	}

	public IItem getMergeResult() {
		return mergeResult;
	}

	public void setMergeResult(IItem value) {
		mergeResult = value;
	}

	public ReconcileKind getInternalKind() {
		return kind;
	}

	public void setInternalKind(ReconcileKind value) {
		kind = value;
	}
}
