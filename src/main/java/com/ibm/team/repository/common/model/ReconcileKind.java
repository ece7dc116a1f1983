package com.ibm.team.repository.common.model;

/**
 * The kinds of conflict a reconcile report describes.
 */
public enum ReconcileKind {
	/**
	 * The only constant, so its ordinal is 0.
	 */
	CONFLICTING_UPDATE_LITERAL
}
