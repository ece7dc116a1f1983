/*
 * Adds setters for the base, outgoing, incoming and merge-result items of a reconcile report, and
 * its kind as a ReconcileKind, whose only literal is CONFLICTING_UPDATE_LITERAL.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IReconcileReport;

/**
 * The model of a reconcile report.
 */
public interface ReconcileReport extends IReconcileReport {

	void setBase(IItem value);

	void setOutgoing(IItem value);

	void setIncoming(IItem value);

	void setMergeResult(IItem value);

	ReconcileKind getInternalKind();

	void setInternalKind(ReconcileKind value);
}
